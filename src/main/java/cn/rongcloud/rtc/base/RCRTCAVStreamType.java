package cn.rongcloud.rtc.base;

/**
 * What a live (MCU/CDN) subscription asks for: the media kind (0 audio, 1 video, 2 audio and
 * video, the "liveType" domain) and the simulcast layer (-1 for none, else RCRTCStreamType's value).
 */
public enum RCRTCAVStreamType {
    /**
     * AUDIO has no layer, so its simulcast is -1; RCRTCStreamType.valueOf(-1) maps it back to
     * NORMAL.
     */
    AUDIO(0, -1),
    VIDEO(1, RCRTCStreamType.NORMAL.getValue()),
    AUDIO_VIDEO(2, RCRTCStreamType.NORMAL.getValue()),
    VIDEO_TINY(1, RCRTCStreamType.TINY.getValue()),
    AUDIO_VIDEO_TINY(2, RCRTCStreamType.TINY.getValue());

    private final int mMediaType;
    private final int mSimulcast;

    RCRTCAVStreamType(int mediaType, int simulcast) {
        mMediaType = mediaType;
        mSimulcast = simulcast;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public int getSimulcast() {
        return mSimulcast;
    }
}
