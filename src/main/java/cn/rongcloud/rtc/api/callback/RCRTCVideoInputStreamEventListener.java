package cn.rongcloud.rtc.api.callback;

/**
 * Events of a remote video stream; the stream only stores and returns it.
 */
public interface RCRTCVideoInputStreamEventListener {
}
