// Stand-in for the native WebRTC audio track: a track over an audio source; a remote one hands its PCM to its sinks.
package cn.rongcloud.rtc.core;

import android.media.AudioFormat;

import cn.rongcloud.rtc.core.audio.OnAudioBufferAvailableListener;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack extends MediaStreamTrack {
    private final AudioSource mSource;
    private final List<OnAudioBufferAvailableListener> mSinks = new CopyOnWriteArrayList<>();

    public AudioTrack(String id, AudioSource source) {
        super(id);
        mSource = source;
    }

    public AudioSource getAudioSource() {
        return mSource;
    }

    public void addSink(OnAudioBufferAvailableListener sink) {
        mSinks.add(sink);
    }

    // Received 16-bit PCM; a disabled track passes none.
    public void onData(byte[] pcm, int sampleRate, int channels) {
        if (mEnabled) {
            for (OnAudioBufferAvailableListener sink : mSinks) {
                sink.onAudioBuffer(ByteBuffer.wrap(pcm), pcm.length, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
            }
        }
    }
}
