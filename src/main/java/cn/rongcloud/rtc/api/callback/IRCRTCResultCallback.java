/*
 * Result for calls that succeed without a value; the failure half is inherited.
 */
package cn.rongcloud.rtc.api.callback;

public interface IRCRTCResultCallback extends IRCRTCFailedCallback {
    void onSuccess();
}
