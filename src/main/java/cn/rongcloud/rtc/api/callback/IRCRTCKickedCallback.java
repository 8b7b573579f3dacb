/*
 * Signals a kick; IRCRTCSwitchRoleDataCallback combines it with a data result.
 */
package cn.rongcloud.rtc.api.callback;

public interface IRCRTCKickedCallback {
    void onKicked();
}
