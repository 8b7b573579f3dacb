// Stand-in for the native WebRTC audio track: a track over an audio source.
package cn.rongcloud.rtc.core;

public class AudioTrack extends MediaStreamTrack {
    private final AudioSource mSource;

    public AudioTrack(String id, AudioSource source) {
        super(id);
        mSource = source;
    }

    public AudioSource getAudioSource() {
        return mSource;
    }
}
