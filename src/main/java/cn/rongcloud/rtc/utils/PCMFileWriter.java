/*
 * Opens one timestamped file per writer and appends raw audio buffers to it until closed. After a
 * failed open or write the stream is null, and later writes do nothing.
 */
package cn.rongcloud.rtc.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Dumps raw PCM to name_rate_channels_format_time.pcm in the temporary directory (debugging).
 */
public class PCMFileWriter {
    private static final String TAG = "PCMFileWriter";

    private FileOutputStream mOutput;

    public PCMFileWriter(String name, int sampleRate, int channels, int audioFormat) {
        // For example, name "mic" at 48000 Hz with 2 channels and format 2 gives
        // mic_48000_2_2_<millis>.pcm.
        File file = new File(System.getProperty("java.io.tmpdir"),
                name + "_" + sampleRate + "_" + channels + "_" + audioFormat + "_" + System.currentTimeMillis() + ".pcm");
        try {
            mOutput = new FileOutputStream(file);
        } catch (IOException e) {
            FinLog.e(TAG, "open " + file + " failed: " + e.getMessage());
        }
    }

    /** Writes bytes 0..limit of data; the buffer's position is left alone. */
    public synchronized void write(ByteBuffer data) {
        if (mOutput == null || data == null) {
            return;
        }
        byte[] bytes = new byte[data.limit()];
        // The duplicate shares content but has its own position, so rewinding it copies from index
        // 0 up to limit without moving the caller's buffer.
        ByteBuffer copy = data.duplicate();
        copy.rewind();
        copy.get(bytes);
        try {
            mOutput.write(bytes);
        } catch (IOException e) {
            FinLog.e(TAG, "write failed: " + e.getMessage());
            close();
        }
    }

    public synchronized void close() {
        if (mOutput != null) {
            try {
                mOutput.close();
            } catch (IOException ignored) {
            }
            mOutput = null;
        }
    }
}
