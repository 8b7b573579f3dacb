package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType;

/**
 * The room's CDN live stream, played by the player plugin into a video view.
 */
public interface RCRTCCDNInputStream extends RCRTCInputStream {
    /** Null until a size is chosen or known. */
    RCRTCParamsType.RCRTCVideoResolution getVideoResolution();

    RCRTCParamsType.RCRTCVideoFps getVideoFps();

    void setVideoView(RCRTCVideoView videoView);

    RCRTCVideoView getVideoView();
}
