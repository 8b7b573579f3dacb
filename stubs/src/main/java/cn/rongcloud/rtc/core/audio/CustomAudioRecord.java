// Stand-in for the native-driven AudioRecord capture input: a capture thread reads 10 ms frames through the proxy's AudioRecord and passes each through the pre and post listeners, then to the sender.
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;
import cn.rongcloud.rtc.utils.AudioUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class CustomAudioRecord implements IAudioInput {

    /** The object that owns the Android AudioRecord (RongAudioRecord). */
    public interface AudioRecordProxy {
        boolean startRecording(int audioSource, int sampleRate, int channels, int audioFormat);

        /** Reads into a direct buffer; the byte count, or a negative error. */
        int read(ByteBuffer buffer, int sizeInBytes);

        void stopRecording();
    }

    private final OnAudioBufferAvailableListener mPreListener;
    private final OnAudioBufferAvailableListener mPostListener;
    private final AudioRecordProxy mProxy;
    private final int mAudioSource;
    private final int mAudioFormat;
    private volatile AudioMixerSourceEvents mMixerSourceEvents;
    private volatile boolean mMute;
    private volatile boolean mEcho;
    private volatile Thread mThread;

    public CustomAudioRecord(OnAudioBufferAvailableListener preListener, OnAudioBufferAvailableListener postListener,
                             Context context, AudioManager audioManager, AudioRecordProxy proxy,
                             int audioSource, int audioFormat) {
        mPreListener = preListener;
        mPostListener = postListener;
        mProxy = proxy;
        mAudioSource = audioSource;
        mAudioFormat = audioFormat;
    }

    @Override
    public void setMixerSourceEventsListener(AudioMixerSourceEvents events) {
        mMixerSourceEvents = events;
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        mMute = mute;
    }

    /** Plays the captured voice back (ear monitoring). */
    @Override
    public void setEcho(boolean enable) {
        mEcho = enable;
    }

    /** The beautifier runs in the post listener; nothing to do here. */
    @Override
    public void setVoiceBeautifier(VoiceBeautifierPlugin plugin) {
    }

    @Override
    public synchronized boolean startRecording(final int sampleRate, final int channels,
                                               final OnAudioBufferAvailableListener sender) {
        if (mThread != null) {
            return true;
        }
        if (mProxy == null || !mProxy.startRecording(mAudioSource, sampleRate, channels, mAudioFormat)) {
            return false;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture(sampleRate, channels, sender);
            }
        }, "AudioCapture");
        mThread.start();
        return true;
    }

    @Override
    public void stopRecording() {
        Thread thread;
        synchronized (this) {
            thread = mThread;
            mThread = null;
        }
        if (thread == null) {
            return;
        }
        if (thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mProxy.stopRecording();
    }

    private void capture(int sampleRate, int channels, OnAudioBufferAvailableListener sender) {
        int size = sampleRate / 100 * channels * AudioUtil.bytesPerSample(mAudioFormat);
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        byte[] silence = new byte[size];
        AudioTrack echoTrack = null;
        AudioMixerSourceEvents events = mMixerSourceEvents;
        if (events != null) {
            events.onSourceStarted();
        }
        long next = System.nanoTime();
        while (mThread == Thread.currentThread()) {
            buffer.clear();
            if (mProxy.read(buffer, size) > 0) {
                if (mMute) {
                    buffer.clear();
                    buffer.put(silence);
                }
                buffer.clear();
                mPreListener.onAudioBuffer(buffer, size, sampleRate, channels, mAudioFormat);
                buffer.clear();
                mPostListener.onAudioBuffer(buffer, size, sampleRate, channels, mAudioFormat);
                buffer.clear();
                sender.onAudioBuffer(buffer, size, sampleRate, channels, mAudioFormat);
                echoTrack = echo(echoTrack, buffer, size, sampleRate, channels);
            }
            // A real recorder blocks for each frame; this keeps the same 10 ms pace.
            next += TimeUnit.MILLISECONDS.toNanos(10);
            long wait = next - System.nanoTime();
            if (wait < -TimeUnit.MILLISECONDS.toNanos(100)) {
                next = System.nanoTime();
            } else if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        mEcho = false;
        echo(echoTrack, buffer, size, sampleRate, channels);
        if (events != null) {
            events.onSourceStopped();
        }
    }

    /** Writes the frame to the ear-monitor track while echo is on; the track goes when it is off. */
    private AudioTrack echo(AudioTrack track, ByteBuffer frame, int size, int sampleRate, int channels) {
        if (!mEcho) {
            if (track != null) {
                track.release();
            }
            return null;
        }
        if (track == null) {
            track = AudioUtil.createAudioTrack(sampleRate, channels, mAudioFormat, AudioManager.STREAM_VOICE_CALL);
        }
        if (track != null) {
            frame.clear();
            track.write(frame, size, AudioTrack.WRITE_NON_BLOCKING);
        }
        return track;
    }
}
