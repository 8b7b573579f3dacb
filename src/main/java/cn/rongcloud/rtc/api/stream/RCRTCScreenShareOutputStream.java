package cn.rongcloud.rtc.api.stream;

/**
 * The screen-capture video stream.
 */
public interface RCRTCScreenShareOutputStream extends RCRTCVideoOutputStream {
}
