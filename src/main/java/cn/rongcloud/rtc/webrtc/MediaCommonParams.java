/*
 * Bundles the room, session, room type, auto-mix JSON, role and callback of one renegotiation into
 * an immutable object. T is bound to IRCRTCFailedCallback so the shared exchange code can report a
 * failure through any callback type, while each operation keeps its own success method.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.base.RCRTCRoomType;

/**
 * What the WebRTC core needs for one renegotiation with the media server, and the callback of the
 * operation.
 */
public class MediaCommonParams<T extends IRCRTCFailedCallback> {
    private final String mRoomId;
    private final String mClientSessionId;
    private final RCRTCRoomType mRoomType;
    /**
     * Passed on to the offer signal as given; this class neither parses nor checks it.
     */
    private final String mAutoMixJSONInfo;
    private final String mRole;
    private final T mCallback;

    public MediaCommonParams(String roomId, String clientSessionId, RCRTCRoomType roomType,
                             String autoMixJSONInfo, String role, T callback) {
        mRoomId = roomId;
        mClientSessionId = clientSessionId;
        mRoomType = roomType;
        mAutoMixJSONInfo = autoMixJSONInfo;
        mRole = role;
        mCallback = callback;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getClientSessionId() {
        return mClientSessionId;
    }

    public RCRTCRoomType getRoomType() {
        return mRoomType;
    }

    public String getAutoMixJSONInfo() {
        return mAutoMixJSONInfo;
    }

    public String getRole() {
        return mRole;
    }

    public T getCallback() {
        return mCallback;
    }
}
