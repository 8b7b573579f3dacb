/*
 * Describes what a publishable local video stream exposes: an external source, a preview view, an
 * event listener, encoding settings, a frame hook and a watermark, plus the texture helper used
 * for frame work.
 */
package cn.rongcloud.rtc.api.stream;

import android.graphics.Bitmap;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;
import cn.rongcloud.rtc.api.callback.RCRTCVideoOutputStreamEventListener;
import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;
import cn.rongcloud.rtc.base.RCRTCRect;

/**
 * A local video stream with a view, a config, a watermark and frame hooks.
 */
public interface RCRTCVideoOutputStream extends RCRTCOutputStream {
    void setSource(IRCRTCVideoSource source);

    void setVideoView(RCRTCBaseView videoView);

    <V extends RCRTCBaseView> V getVideoView();

    void setStreamEventListener(RCRTCVideoOutputStreamEventListener listener);

    RCRTCVideoOutputStreamEventListener getStreamEventListener();

    RCRTCSurfaceTextureHelper getTextureHelper();

    void setVideoConfig(RCRTCVideoStreamConfig config);

    RCRTCVideoStreamConfig getVideoConfig();

    void setVideoFrameListener(IRCRTCVideoOutputFrameListener listener);

    /**
     * watermarkRect is in frame-relative units, as RCRTCRect defines; the boolean result reports
     * the call's outcome to the caller.
     */
    boolean setWatermark(Bitmap logoIcon, RCRTCRect watermarkRect);
}
