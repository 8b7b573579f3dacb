package cn.rongcloud.rtc.center.stream;

import android.media.AudioFormat;

import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.core.audio.AudioEffectManager;
import cn.rongcloud.rtc.core.audio.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The default microphone stream. It keeps the audio scenario and quality, the server ssrc, the
 * sound-effect manager and the listeners (mixer, effects, PCM writer) that get each captured
 * buffer; whoever captures the microphone passes the buffers to onAudioBuffer.
 */
public class RCMicOutputStreamImpl extends RCOutputStreamImpl
        implements RCRTCMicOutputStream, RCDefaultStream, OnAudioBufferAvailableListener {
    private final List<OnAudioBufferAvailableListener> mBufferListeners = new CopyOnWriteArrayList<>();
    private volatile RCRTCParamsType.AudioScenario mAudioScenario = RCRTCParamsType.AudioScenario.DEFAULT;
    private volatile RCRTCParamsType.AudioQuality mAudioQuality = RCRTCParamsType.AudioQuality.SPEECH;
    private volatile long mSsrc;
    private AudioEffectManager mEffectManager;

    public RCMicOutputStreamImpl(String userId) {
        super("RongCloudRTC", RCRTCMediaType.AUDIO, makeStreamId(userId, "RongCloudRTC"));
        setUserId(userId);
    }

    /** Created on first use, with the engine's sample rate and channel count. */
    public synchronized IAudioEffectManager getAudioEffectManager() {
        if (mEffectManager == null) {
            RTCEngineImpl engine = RTCEngineImpl.getInstance();
            mEffectManager = new AudioEffectManager(engine.getContext(), engine.getAudioSampleRate(),
                    engine.isStereo() ? 2 : 1, AudioFormat.ENCODING_PCM_16BIT);
            registerAudioBufferListener(mEffectManager);
        }
        return mEffectManager;
    }

    public void registerAudioBufferListener(OnAudioBufferAvailableListener listener) {
        if (listener != null && !mBufferListeners.contains(listener)) {
            mBufferListeners.add(listener);
        }
    }

    public void unregisterAudioBufferListener(OnAudioBufferAvailableListener listener) {
        mBufferListeners.remove(listener);
    }

    @Override
    public void onAudioBuffer(ByteBuffer byteBuffer, int sizeInBytes, int sampleRate, int channelCount, int audioFormat) {
        for (OnAudioBufferAvailableListener listener : mBufferListeners) {
            listener.onAudioBuffer(byteBuffer, sizeInBytes, sampleRate, channelCount, audioFormat);
        }
    }

    public void setSsrc(long ssrc) {
        mSsrc = ssrc;
    }

    public RCRTCParamsType.AudioScenario getAudioScenario() {
        return mAudioScenario;
    }

    @Override
    public RCRTCParamsType.AudioQuality getAudioQuality() {
        return mAudioQuality;
    }

    /** The room is gone: the stream is no longer published and running effects stop. */
    @Override
    public synchronized void resetStream() {
        setUri(null);
        mSsrc = 0;
        if (mEffectManager != null) {
            mEffectManager.stopAllEffects();
        }
    }

    public void switchToAudienceResetStream() {
        resetStream();
    }

    /** Rebuilds the record input after the record source changed (ear monitoring); done by the audio device side. */
    public void resetAudioInput() {
    }

    @Override
    public synchronized void release() {
        super.release();
        if (mEffectManager != null) {
            unregisterAudioBufferListener(mEffectManager);
            mEffectManager.release();
            mEffectManager = null;
        }
        mBufferListeners.clear();
    }
}
