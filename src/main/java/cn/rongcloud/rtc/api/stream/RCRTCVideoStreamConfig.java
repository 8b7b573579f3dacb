/*
 * Declares a local video encoding setup as an abstract value, and its Builder gathers optional
 * settings and produces an RCVideoConfigImpl. A null resolution or fps is ignored, so the defaults
 * stay. Missing rates are filled in from the chosen resolution only at build time, so the order of
 * setter calls does not matter.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.config.RCConfigDefaultValues;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;

/**
 * Video resolution, frame rate and bitrate range (kbit/s) of a local stream.
 */
public abstract class RCRTCVideoStreamConfig {

    public abstract RCRTCParamsType.RCRTCVideoResolution getVideoResolution();

    public abstract RCRTCParamsType.RCRTCVideoFps getVideoFps();

    public abstract int getMaxRate();

    public abstract int getMinRate();

    /** True when resolution, fps and both rates are the same. */
    public abstract boolean equalsEx(RCRTCVideoStreamConfig config);

    /**
     * Defaults: RCConfigDefaultValues' resolution and fps; a rate left unset (0) comes from the
     * resolution's bitrate range.
     */
    public static class Builder {
        private RCRTCParamsType.RCRTCVideoResolution mResolution = RCConfigDefaultValues.VIDEO_RESOLUTION;
        private RCRTCParamsType.RCRTCVideoFps mFps = RCConfigDefaultValues.VIDEO_FPS;
        /**
         * Zero or negative means unset; build then takes the limit from the resolution.
         */
        private int mMaxRate;
        private int mMinRate;

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setVideoResolution(RCRTCParamsType.RCRTCVideoResolution resolution) {
            if (resolution != null) {
                mResolution = resolution;
            }
            return this;
        }

        public Builder setVideoFps(RCRTCParamsType.RCRTCVideoFps fps) {
            if (fps != null) {
                mFps = fps;
            }
            return this;
        }

        public Builder setMaxRate(int maxRate) {
            mMaxRate = maxRate;
            return this;
        }

        public Builder setMinRate(int minRate) {
            mMinRate = minRate;
            return this;
        }

        /**
         * With RESOLUTION_360_640 and no rates set, max is 600 and min is 150. With only
         * setMinRate(800), max stays 600 and min is clamped down to 600, because the minimum is
         * capped at the maximum.
         */
        public RCRTCVideoStreamConfig build() {
            int maxRate = mMaxRate > 0 ? mMaxRate : mResolution.getMaxBitRate();
            int minRate = mMinRate > 0 ? mMinRate : mResolution.getMinBitRate();
            return new RCVideoConfigImpl(mResolution, mFps, maxRate, Math.min(minRate, maxRate));
        }
    }
}
