package cn.rongcloud.rtc.center.config;

import cn.rongcloud.rtc.api.RCRTCConfig;

public class RCRTCConfigImpl extends RCRTCConfig {
    /** Audio bitrate in kbit/s; the app's audio quality overrides the default. */
    public final ConfigValue audioBitrate = new ConfigValue(32);
    private int mAudioSampleRate;
    private int mAudioSource;
    private boolean mStereo;
    /**
     * The microphone is enabled until the app turns it off.
     */
    private boolean mMicrophoneEnable = true;

    /**
     * The audio fields start from the server config; updateServerConfig refreshes them later.
     */
    public RCRTCConfigImpl() {
        updateServerConfig();
    }

    /** Takes the server config's audio settings. */
    public void updateServerConfig() {
        // Overwrites the earlier values; this class has no setters that could override them.
        mAudioSampleRate = RCServerConfig.getAudioSampleRate();
        mAudioSource = RCServerConfig.getAudioSource();
        mStereo = RCServerConfig.isStereo();
    }

    public boolean isMicrophoneEnable() {
        return mMicrophoneEnable;
    }

    public void setMicrophoneEnable(boolean enable) {
        mMicrophoneEnable = enable;
    }

    public int getAudioSampleRate() {
        return mAudioSampleRate;
    }

    public int getAudioSource() {
        return mAudioSource;
    }

    public boolean isStereo() {
        return mStereo;
    }

    /**
     * Both are fixed off here: no low-latency recording and no version-mismatch check.
     */
    public boolean isLowLatencyRecordingEnabled() {
        return false;
    }

    public boolean isEnableVersionMismatch() {
        return false;
    }

    /** A setting with a default value that a local value replaces. */
    public static class ConfigValue {
        private int mValue;

        ConfigValue(int defaultValue) {
            mValue = defaultValue;
        }

        /**
         * Replaces the value outright; the default is not kept and cannot be restored.
         */
        public void setLocalValue(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
