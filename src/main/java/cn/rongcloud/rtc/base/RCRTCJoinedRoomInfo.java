package cn.rongcloud.rtc.base;

/**
 * A room the current user is joined to.
 */
public class RCRTCJoinedRoomInfo {
    private final String mRoomId;

    public RCRTCJoinedRoomInfo(String roomId) {
        mRoomId = roomId;
    }

    public String getRoomId() {
        return mRoomId;
    }
}
