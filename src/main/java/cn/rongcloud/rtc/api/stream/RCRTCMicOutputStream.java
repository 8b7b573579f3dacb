/*
 * Adds to a publishable local stream a way to read the microphone's audio quality preset.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType;

/**
 * The default microphone stream.
 */
public interface RCRTCMicOutputStream extends RCRTCOutputStream {
    RCRTCParamsType.AudioQuality getAudioQuality();
}
