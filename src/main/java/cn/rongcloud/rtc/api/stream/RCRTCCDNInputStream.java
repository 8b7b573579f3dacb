package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.base.RCRTCParamsType;

/**
 * The room's CDN live stream, played by the player plugin into a video view.
 */
public interface RCRTCCDNInputStream extends RCRTCInputStream {
    /** Null until a size is chosen or known. */
    RCRTCParamsType.RCRTCVideoResolution getVideoResolution();

    RCRTCParamsType.RCRTCVideoFps getVideoFps();

    /**
     * This is the view the player plugin renders the CDN stream into.
     */
    void setVideoView(RCRTCVideoView videoView);

    RCRTCVideoView getVideoView();

    /** Pauses the player, or plays the stream again; the stream must be subscribed. */
    void mute(boolean mute, IRCRTCResultCallback callback);

    /** Switches the subscribed stream to this size and fps; before subscribing, the subscription asks for them. */
    void setVideoConfig(RCRTCParamsType.RCRTCVideoResolution resolution, RCRTCParamsType.RCRTCVideoFps fps,
                        IRCRTCResultCallback callback);
}
