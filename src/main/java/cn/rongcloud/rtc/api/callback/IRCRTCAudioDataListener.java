package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RCRTCAudioFrame;

/**
 * Returning null leaves the captured frame unchanged.
 */
public interface IRCRTCAudioDataListener {
    /** A non-null result of the same length replaces the local microphone PCM. */
    byte[] onAudioFrame(RCRTCAudioFrame audioFrame);
}
