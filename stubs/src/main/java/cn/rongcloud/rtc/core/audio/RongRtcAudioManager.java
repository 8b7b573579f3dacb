// Stand-in for the WebRTC audio manager helper: the device's native output sample rate.
package cn.rongcloud.rtc.core.audio;

import android.media.AudioManager;

public class RongRtcAudioManager {

    private static final int DEFAULT_SAMPLE_RATE = 48000;

    public static int getSampleRate(AudioManager audioManager) {
        String rate = audioManager == null ? null : audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        try {
            return rate == null ? DEFAULT_SAMPLE_RATE : Integer.parseInt(rate);
        } catch (NumberFormatException e) {
            return DEFAULT_SAMPLE_RATE;
        }
    }
}
