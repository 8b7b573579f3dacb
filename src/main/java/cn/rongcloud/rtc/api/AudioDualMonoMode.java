package cn.rongcloud.rtc.api;

/**
 * Channel handling of stereo accompaniment (KTV): keep both channels, play the left or the right
 * channel on both sides, or their average on both sides.
 */
public enum AudioDualMonoMode {
    AUDIO_DUAL_MONO_STEREO(0),
    AUDIO_DUAL_MONO_L(1),
    AUDIO_DUAL_MONO_R(2),
    AUDIO_DUAL_MONO_MIX(3);

    private final int mValue;

    AudioDualMonoMode(int value) {
        mValue = value;
    }

    /**
     * A null mode maps to stereo (0), so an unset mode can be passed through. Keep the numbers
     * 0..3 in this order.
     */
    public static int getValue(AudioDualMonoMode mode) {
        return mode == null ? AUDIO_DUAL_MONO_STEREO.mValue : mode.mValue;
    }
}
