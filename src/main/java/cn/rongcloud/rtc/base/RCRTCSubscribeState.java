package cn.rongcloud.rtc.base;

/**
 * Whether a remote stream is subscribed.
 */
public enum RCRTCSubscribeState {
    INIT,
    SUBSCRIBED
}
