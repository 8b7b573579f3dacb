package cn.rongcloud.rtc.base;

/**
 * What happens when the same user is already in the room on another device.
 */
public enum RCRTCJoinType {
    KICK_OTHER_DEVICE,
    REFUSE_CURRENT_DEVICE
}
