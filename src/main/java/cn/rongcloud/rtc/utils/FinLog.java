/*
 * Forwards to android.util.Log at five levels, verbose through error, with one static method per
 * level. The class has only a private constructor and keeps no state, and every call goes straight
 * to Log with no level filtering of its own.
 */
package cn.rongcloud.rtc.utils;

import android.util.Log;

/**
 * The engine's leveled log; never throws, null text is logged as "null".
 */
public final class FinLog {

    private FinLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(String.valueOf(tag), String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(String.valueOf(tag), String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(String.valueOf(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(String.valueOf(tag), String.valueOf(msg));
    }
}
