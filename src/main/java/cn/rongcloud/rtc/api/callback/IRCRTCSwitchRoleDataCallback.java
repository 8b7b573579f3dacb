package cn.rongcloud.rtc.api.callback;

/**
 * Result of a role switch: success with data, failure, or kicked when becoming a broadcaster failed.
 */
public interface IRCRTCSwitchRoleDataCallback<T> extends IRCRTCResultDataCallback<T>, IRCRTCKickedCallback {
}
