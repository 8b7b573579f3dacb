/*
 * Returns the device's model name as android.os.Build reports it.
 */
package cn.rongcloud.rtc.utils;

import android.os.Build;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getBuildModel() {
        return Build.MODEL;
    }
}
