package cn.rongcloud.rtc.center.config;

import cn.rongcloud.rtc.base.RCRTCParamsType;

/**
 * SDK defaults for video streams.
 */
public final class RCConfigDefaultValues {
    /**
     * The large stream's default resolution and frame rate; the tiny stream has its own constant.
     */
    public static final RCRTCParamsType.RCRTCVideoResolution VIDEO_RESOLUTION =
            RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_480_640;
    /** The small stream of the default resolution. */
    public static final RCRTCParamsType.RCRTCVideoResolution VIDEO_RESOLUTION_TINY =
            RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_180_240;
    public static final RCRTCParamsType.RCRTCVideoFps VIDEO_FPS = RCRTCParamsType.RCRTCVideoFps.FPS_15;

    private RCConfigDefaultValues() {
    }
}
