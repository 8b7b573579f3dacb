package cn.rongcloud.rtc.base;

/**
 * Meeting or live room. getRoomType is the media server's "RoomType"; getMediaType is the
 * "liveType" (0 audio, 2 audio and video, as in RCRTCAVStreamType).
 */
public enum RCRTCRoomType {
    /**
     * Both live types share room type 2 and differ only in media type; a meeting is 0 with audio
     * and video.
     */
    MEETING(0, 2),
    LIVE_AUDIO(2, 0),
    LIVE_AUDIO_VIDEO(2, 2);

    private final int mRoomType;
    private final int mMediaType;

    RCRTCRoomType(int roomType, int mediaType) {
        mRoomType = roomType;
        mMediaType = mediaType;
    }

    public int getRoomType() {
        return mRoomType;
    }

    public int getMediaType() {
        return mMediaType;
    }
}
