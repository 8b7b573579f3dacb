// Stand-in for the native WebRTC audio source: keeps the audio processing options applied to it.
package cn.rongcloud.rtc.core;

public class AudioSource {
    private MediaConstraints mConstraints;

    public AudioSource(MediaConstraints constraints) {
        mConstraints = constraints;
    }

    public void updateOptions(MediaConstraints constraints) {
        mConstraints = constraints;
    }
}
