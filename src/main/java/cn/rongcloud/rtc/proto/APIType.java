package cn.rongcloud.rtc.proto;

/**
 * Which attribute store SignalManager.getAttributes reads: the app's attributes or the SDK's inner data.
 */
public enum APIType {
    OUTER_DATA,
    INNER_DATA
}
