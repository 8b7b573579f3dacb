package cn.rongcloud.rtc.stat;

import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * The media statistics collector of the current room: started per room and role, released on leave
 * or role switch.
 */
public enum RongRtcStatMagr {
    /**
     * The single constant makes this a process-wide singleton.
     */
    instance;

    private static final String TAG = "RongRtcStatMagr";
    private String mRoomId;
    private RCRTCLiveRole mRole;

    /**
     * Synchronized with release so that room and role always change together. Calling start again
     * replaces the previous pair.
     */
    public synchronized void start(String roomId, RCRTCLiveRole role) {
        mRoomId = roomId;
        mRole = role;
        FinLog.d(TAG, "start roomId: " + roomId + ", role: " + role);
    }

    public synchronized void release() {
        FinLog.d(TAG, "release roomId: " + mRoomId + ", role: " + mRole);
        mRoomId = null;
        mRole = null;
    }
}
