/*
 * Writes an Android bitmap to a file through Bitmap.compress, turning null input and I/O errors
 * into a false result instead of an exception.
 */
package cn.rongcloud.rtc.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    private BitmapUtil() {
    }

    /** Compresses bitmap into file; true on success. */
    public static boolean writeBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) {
        if (bitmap == null || file == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            // The false that compress itself returns is passed to the caller as is; only an
            // IOException, such as the file failing to open, gets logged.
            out = new FileOutputStream(file);
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            FinLog.e(TAG, "writeBitmapToFile failed: " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
