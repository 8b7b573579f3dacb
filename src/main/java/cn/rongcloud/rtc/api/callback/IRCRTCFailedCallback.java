/*
 * The failure half that the result and live callbacks extend; it carries an RTCErrorCode.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RTCErrorCode;

public interface IRCRTCFailedCallback {
    void onFailed(RTCErrorCode errorCode);
}
