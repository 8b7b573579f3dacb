package cn.rongcloud.rtc.center.config;

import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;

/**
 * Immutable video settings; equality by value goes through equalsEx, not equals.
 */
public class RCVideoConfigImpl extends RCRTCVideoStreamConfig {
    private final RCRTCParamsType.RCRTCVideoResolution mResolution;
    private final RCRTCParamsType.RCRTCVideoFps mFps;
    private final int mMaxRate;
    private final int mMinRate;

    public RCVideoConfigImpl(RCRTCParamsType.RCRTCVideoResolution resolution, RCRTCParamsType.RCRTCVideoFps fps,
                             int maxRate, int minRate) {
        mResolution = resolution;
        mFps = fps;
        mMaxRate = maxRate;
        mMinRate = minRate;
    }

    @Override
    public RCRTCParamsType.RCRTCVideoResolution getVideoResolution() {
        return mResolution;
    }

    @Override
    public RCRTCParamsType.RCRTCVideoFps getVideoFps() {
        return mFps;
    }

    @Override
    public int getMaxRate() {
        return mMaxRate;
    }

    @Override
    public int getMinRate() {
        return mMinRate;
    }

    @Override
    public boolean equalsEx(RCRTCVideoStreamConfig config) {
        // Null never matches. Enums compare by identity and rates compare exactly, so any
        // difference counts as a change.
        return config != null && config.getVideoResolution() == mResolution && config.getVideoFps() == mFps
                && config.getMaxRate() == mMaxRate && config.getMinRate() == mMinRate;
    }

    /**
     * Pipe-separated name:value pairs for log lines.
     */
    public String formatLogString() {
        return "resolution:" + mResolution + "|fps:" + mFps + "|maxRate:" + mMaxRate + "|minRate:" + mMinRate;
    }
}
