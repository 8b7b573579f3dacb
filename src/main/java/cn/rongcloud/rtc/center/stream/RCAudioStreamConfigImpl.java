package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType.AECMode;
import cn.rongcloud.rtc.base.RCRTCParamsType.AudioScenario;
import cn.rongcloud.rtc.base.RCRTCParamsType.NSLevel;
import cn.rongcloud.rtc.base.RCRTCParamsType.NSMode;

/**
 * Immutable audio scenario and 3A settings, turned into media constraints by AudioDeviceManager.
 */
public class RCAudioStreamConfigImpl extends RCRTCAudioStreamConfig {
    private final AudioScenario mScenario;
    private final boolean mHighPassFilters;
    private final AECMode mEchoCancel;
    private final boolean mEchoFilter;
    private final NSMode mNoiseSuppression;
    private final NSLevel mNoiseSuppressionLevel;
    private final boolean mAGCControl;
    private final int mAGCTargetdbov;
    private final int mAgcCompression;
    /**
     * Stored alongside the level, which is kept even when the pre-amplifier is off.
     */
    private final boolean mPreAmplifier;
    private final float mPreAmplifierLevel;

    /**
     * Values are stored as given: nothing is range-checked or defaulted here, so null enums stay
     * null.
     */
    public RCAudioStreamConfigImpl(AudioScenario scenario, boolean highPassFilters, AECMode echoCancel,
                                   boolean echoFilter, NSMode noiseSuppression, NSLevel noiseSuppressionLevel,
                                   boolean agcControl, int agcTargetdbov, int agcCompression,
                                   boolean preAmplifier, float preAmplifierLevel) {
        mScenario = scenario;
        mHighPassFilters = highPassFilters;
        mEchoCancel = echoCancel;
        mEchoFilter = echoFilter;
        mNoiseSuppression = noiseSuppression;
        mNoiseSuppressionLevel = noiseSuppressionLevel;
        // The AGC target and compression are stored even when AGC control is off.
        mAGCControl = agcControl;
        mAGCTargetdbov = agcTargetdbov;
        mAgcCompression = agcCompression;
        mPreAmplifier = preAmplifier;
        mPreAmplifierLevel = preAmplifierLevel;
    }

    /**
     * Returns the audio scenario, despite the getter's name.
     */
    public AudioScenario getAudioEFCTMode() {
        return mScenario;
    }

    public boolean isHighPassFilters() {
        return mHighPassFilters;
    }

    public AECMode getEchoCancel() {
        return mEchoCancel;
    }

    public boolean isEchoFilter() {
        return mEchoFilter;
    }

    public NSMode getNoiseSuppression() {
        return mNoiseSuppression;
    }

    public NSLevel getNoiseSuppressionLevel() {
        return mNoiseSuppressionLevel;
    }

    public boolean isAGCControl() {
        return mAGCControl;
    }

    /** Target level in -dBov (3 means -3 dBov). */
    public int getAGCTargetdbov() {
        return mAGCTargetdbov;
    }

    /** Digital compression gain in dB. */
    public int getAgcCompression() {
        return mAgcCompression;
    }

    public boolean isPreAmplifier() {
        return mPreAmplifier;
    }

    public float getPreAmplifierLevel() {
        return mPreAmplifierLevel;
    }
}
