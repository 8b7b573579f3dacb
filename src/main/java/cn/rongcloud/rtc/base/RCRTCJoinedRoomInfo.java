package cn.rongcloud.rtc.base;

/**
 * A room the current user is joined to, on one of the user's devices.
 */
public class RCRTCJoinedRoomInfo {
    private final String mRoomId;
    private final String mDeviceId;
    private final long mJoinTime;

    public RCRTCJoinedRoomInfo(String roomId, String deviceId, long joinTime) {
        mRoomId = roomId;
        mDeviceId = deviceId;
        mJoinTime = joinTime;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public long getJoinTime() {
        return mJoinTime;
    }
}
