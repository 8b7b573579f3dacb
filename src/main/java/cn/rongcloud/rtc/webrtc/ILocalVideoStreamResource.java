package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCStreamType;

/**
 * A local video stream as the WebRTC core and the media server see it.
 */
public interface ILocalVideoStreamResource extends IStreamResource {
    int getWidth();

    int getHeight();

    int getMaxBitrate();

    int getMinBitrate();

    RCRTCParamsType.RCRTCVideoFps getVideoFps();

    /**
     * True for a screen share stream.
     */
    boolean isScreencast();

    RCRTCStreamType getStreamType();

    /** True for the engine-owned default streams, which outlive an unpublish. */
    boolean isPreserved();
}
