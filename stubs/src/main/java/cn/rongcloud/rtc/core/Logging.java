// Stand-in for the native-backed WebRTC logger: writes to the Android log.
package cn.rongcloud.rtc.core;

import android.util.Log;

public class Logging {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
