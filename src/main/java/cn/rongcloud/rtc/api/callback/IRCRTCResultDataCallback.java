/*
 * Result whose success carries a T, such as the joined RCRTCRoom.
 */
package cn.rongcloud.rtc.api.callback;

public interface IRCRTCResultDataCallback<T> extends IRCRTCFailedCallback {
    void onSuccess(T data);
}
