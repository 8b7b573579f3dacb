/*
 * Holds one process-wide SharedPreferences file behind a singleton. init must run first, because
 * reads and writes both check the field and do nothing while it is null.
 */
package cn.rongcloud.rtc.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A small persistent key/value store of the engine, kept in the app's shared preferences.
 */
public class RongRTCSessionManager {
    private static final String PREFS_NAME = "RongRTCSession";
    private static final RongRTCSessionManager INSTANCE = new RongRTCSessionManager();

    private volatile SharedPreferences mPreferences;

    public static RongRTCSessionManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context is preferred so the long-lived singleton does not keep a
        // shorter-lived context; the given context is the fallback when that is null.
        Context app = context.getApplicationContext();
        mPreferences = (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Null when absent or before init. */
    public String getString(String key) {
        SharedPreferences preferences = mPreferences;
        return preferences == null ? null : preferences.getString(key, null);
    }

    public void put(String key, String value) {
        SharedPreferences preferences = mPreferences;
        if (preferences != null) {
            // apply updates memory at once and writes to disk in the background, so a getString
            // right after sees the new value.
            preferences.edit().putString(key, value).apply();
        }
    }
}
