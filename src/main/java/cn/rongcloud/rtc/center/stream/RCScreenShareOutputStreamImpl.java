package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCScreenShareOutputStream;

/**
 * The default screen-share video stream. The screen capturer is attached as its video source.
 */
public class RCScreenShareOutputStreamImpl extends RCVideoOutStreamImpl
        implements RCRTCScreenShareOutputStream, RCDefaultStream {

    public RCScreenShareOutputStreamImpl(String userId) {
        // The fixed tag "ScreenShare" gives this stream the id userId + "_ScreenShare".
        super("ScreenShare", userId);
    }

    @Override
    public boolean isScreencast() {
        return true;
    }

    @Override
    public boolean isPreserved() {
        return true;
    }

    /** The room is gone: capture stops and the stream is no longer published. */
    @Override
    public void resetStream() {
        // Capture stops first; then clearing the uri marks the stream unpublished, the same as a
        // new one.
        stop();
        setUri(null);
    }
}
