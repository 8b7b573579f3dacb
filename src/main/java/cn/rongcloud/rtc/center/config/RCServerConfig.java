package cn.rongcloud.rtc.center.config;

import android.media.MediaRecorder;

/**
 * Process-wide audio defaults, used before the engine has an app config.
 */
public class RCServerConfig {
    private static final int AUDIO_SAMPLE_RATE = 48000;

    public static int getAudioSampleRate() {
        return AUDIO_SAMPLE_RATE;
    }

    /**
     * Fixed values: 48 kHz mono from the voice-communication source, which Android tunes for VoIP.
     */
    public static int getAudioSource() {
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    public static boolean isStereo() {
        return false;
    }
}
