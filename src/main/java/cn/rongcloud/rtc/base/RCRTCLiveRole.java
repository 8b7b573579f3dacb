package cn.rongcloud.rtc.base;

/**
 * The role of a user in a live room.
 */
public enum RCRTCLiveRole {
    BROADCASTER,
    AUDIENCE
}
