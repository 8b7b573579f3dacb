/*
 * Receives engine-wide events that belong to no room listener: errors, being kicked from a room,
 * connection state changes, and local audio or video device events. Each method defaults to empty.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RCRTCAudioEventCode;
import cn.rongcloud.rtc.base.RCRTCConnectionState;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCVideoEventCode;
import cn.rongcloud.rtc.base.RTCErrorCode;

public interface IRCRTCEngineEventListener {
    default void onError(RTCErrorCode errorCode) {
    }

    default void onKicked(String roomId, RCRTCParamsType.RCRTCKickedReason kickedReason) {
    }

    default void onConnectionStateChanged(RCRTCConnectionState state) {
    }

    default void onLocalAudioEventNotify(RCRTCAudioEventCode event) {
    }

    default void onLocalVideoEventNotify(RCRTCVideoEventCode event) {
    }
}
