/*
 * Describes what a subscribed remote video stream exposes: the view it draws into, an event
 * listener, which simulcast layer (RCRTCStreamType) to receive, and a hook for decoded frames.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoInputFrameListener;
import cn.rongcloud.rtc.api.callback.RCRTCVideoInputStreamEventListener;
import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;
import cn.rongcloud.rtc.base.RCRTCStreamType;

/**
 * A remote video stream: render view, big/tiny layer and frame listener.
 */
public interface RCRTCVideoInputStream extends RCRTCInputStream {
    void setVideoView(RCRTCBaseView videoView);

    RCRTCBaseView getVideoView();

    void setStreamEventListener(RCRTCVideoInputStreamEventListener listener);

    RCRTCVideoInputStreamEventListener getStreamEventListener();

    void setStreamType(RCRTCStreamType type);

    RCRTCStreamType getStreamType();

    void setVideoFrameListener(IRCRTCVideoInputFrameListener listener);
}
