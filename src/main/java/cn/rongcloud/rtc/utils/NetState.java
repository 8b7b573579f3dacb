package cn.rongcloud.rtc.utils;

/**
 * The device's network connectivity.
 */
public enum NetState {
    /**
     * No default network, as reported after the last one is lost.
     */
    NONE,
    WIFI,
    MOBILE,
    /**
     * A default network that is neither Wi-Fi nor cellular.
     */
    OTHER
}
