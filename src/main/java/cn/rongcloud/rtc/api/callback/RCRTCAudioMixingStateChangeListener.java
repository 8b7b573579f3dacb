/*
 * Mixer callbacks set through RCRTCAudioMixer.setAudioMixingStateChangeListener, all empty by
 * default. State changes arrive with or without a MixingStateReason.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.RCRTCAudioMixer;

public interface RCRTCAudioMixingStateChangeListener {
    default void onStateChanged(RCRTCAudioMixer.MixingState state) {
    }

    default void onStateChanged(RCRTCAudioMixer.MixingState state, RCRTCAudioMixer.MixingStateReason reason) {
    }

    /** Progress from 0 to 1. */
    default void onReportPlayingProgress(float progress) {
    }

    default void onMixEnd() {
    }
}
