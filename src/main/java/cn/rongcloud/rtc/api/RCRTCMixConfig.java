package cn.rongcloud.rtc.api;

/**
 * Live mix (MCU) configuration, sent as JSON through Gson: the field names are the JSON keys.
 */
public class RCRTCMixConfig {
    /**
     * Gson leaves null fields out by default, so an unset mediaConfig or audioConfig is not sent.
     */
    private MediaConfig mediaConfig;

    public void setMediaConfig(MediaConfig mediaConfig) {
        this.mediaConfig = mediaConfig;
    }

    public static class MediaConfig {
        private AudioConfig audioConfig;

        public void setAudioConfig(AudioConfig audioConfig) {
            this.audioConfig = audioConfig;
        }

        public static class AudioConfig {
            /** kbit/s */
            private int bitrate;

            public void setBitrate(int bitrate) {
                this.bitrate = bitrate;
            }
        }
    }
}
