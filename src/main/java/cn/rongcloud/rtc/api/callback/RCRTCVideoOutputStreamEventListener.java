package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;

/**
 * Called for each captured frame of stream.
 */
public interface RCRTCVideoOutputStreamEventListener {
    /** The returned frame replaces the captured one. */
    RCRTCVideoFrame onCaptureFrame(RCRTCVideoOutputStream stream, RCRTCVideoFrame frame);
}
