package cn.rongcloud.rtc.center.stream;

import android.media.AudioFormat;

import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.audioroute.RTCAudioRouteManagerImpl;
import cn.rongcloud.rtc.base.RCRTCAudioEventCode;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.audio.AudioEffectManager;
import cn.rongcloud.rtc.core.audio.AudioMixer;
import cn.rongcloud.rtc.core.audio.CustomAudioDeviceModule;
import cn.rongcloud.rtc.core.audio.IAudioInput;
import cn.rongcloud.rtc.core.audio.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.module.AudioDeviceManager;
import cn.rongcloud.rtc.utils.FinLog;

import java.nio.ByteBuffer;

/**
 * The default microphone stream. It owns the audio device manager (capture, mute, 3A, data
 * listeners), keeps the audio scenario and quality and the server ssrc, owns the sound-effect
 * manager and is the mixer's default stream. Buffer listeners (mixer, effects, PCM writer) get
 * each captured frame through the device manager.
 */
public class RCMicOutputStreamImpl extends RCOutputStreamImpl implements RCRTCMicOutputStream, RCDefaultStream {
    private static final String TAG = "RCMicOutputStreamImpl";
    private volatile RCRTCParamsType.AudioScenario mAudioScenario = RCRTCParamsType.AudioScenario.DEFAULT;
    private volatile RCRTCParamsType.AudioQuality mAudioQuality = RCRTCParamsType.AudioQuality.SPEECH;
    /**
     * The server ssrc; 0 after resetStream.
     */
    private volatile long mSsrc;
    private final AudioDeviceManager mDeviceManager;
    private AudioEffectManager mEffectManager;
    /**
     * The input now recording, or null; it is compared with the module's input to detect swaps.
     */
    private IAudioInput mCapturingInput;
    // The microphone records only while the stream is published (and the config enables it).
    private boolean mCapturing;
    // What the device module sends, each frame after the post listener: the published track's
    // counter, or the network probe's while the probe runs (it also makes the microphone record).
    private volatile OnAudioBufferAvailableListener mSentListener;
    private volatile OnAudioBufferAvailableListener mProbeListener;
    /**
     * The device module's capture callback: when both listeners are set, the probe listener wins.
     */
    private final OnAudioBufferAvailableListener mSender = new OnAudioBufferAvailableListener() {
        @Override
        public void onAudioBuffer(ByteBuffer buffer, int size, int sampleRate, int channels, int audioFormat) {
            OnAudioBufferAvailableListener listener = mProbeListener != null ? mProbeListener : mSentListener;
            if (listener != null) {
                listener.onAudioBuffer(buffer, size, sampleRate, channels, audioFormat);
            }
        }
    };

    /**
     * Made by the engine's init with the audio config given to it (null: the default mode).
     */
    public RCMicOutputStreamImpl(String userId, RCAudioStreamConfigImpl audioConfig) {
        // Fixed tag; the stream id is derived from the user id and this tag.
        super("RongCloudRTC", RCRTCMediaType.AUDIO, makeStreamId(userId, "RongCloudRTC"));
        setUserId(userId);
        RTCEngineImpl engine = RTCEngineImpl.getInstance();
        // A null config falls back to the builder's default mode, cast to this implementation.
        mDeviceManager = new AudioDeviceManager(engine.getContext(), engine.getRTCConfig(),
                audioConfig != null ? audioConfig
                        : (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create().buildDefaultMode(),
                AudioMixer.getInstance());
        // Registered as the mixer's default stream and as a route listener; release undoes both.
        AudioMixer.getInstance().setDefaultAudioStream(this);
        RTCAudioRouteManagerImpl.getInstance().addListener(mDeviceManager);
    }

    /** Published: the microphone starts recording. */
    @Override
    public synchronized void start() {
        // With the microphone disabled in the config, publishing starts no recording.
        mCapturing = RTCEngineImpl.getInstance().getRTCConfig().isMicrophoneEnable();
        followAudioInput();
    }

    /** Unpublished: the microphone stops. */
    @Override
    public synchronized void stop() {
        mCapturing = false;
        followAudioInput();
    }

    /** Created on first use, with the engine's sample rate and channel count. */
    public synchronized IAudioEffectManager getAudioEffectManager() {
        // Created once; later calls return the same manager until release.
        if (mEffectManager == null) {
            RTCEngineImpl engine = RTCEngineImpl.getInstance();
            mEffectManager = new AudioEffectManager(engine.getContext(), engine.getAudioSampleRate(),
                    engine.isStereo() ? 2 : 1, AudioFormat.ENCODING_PCM_16BIT);
            registerAudioBufferListener(mEffectManager);
        }
        return mEffectManager;
    }

    public void registerAudioBufferListener(OnAudioBufferAvailableListener listener) {
        if (listener != null) {
            // Unregistering first means repeated registration leaves a single entry.
            mDeviceManager.unregisterAudioBufferListener(listener);
            mDeviceManager.registerAudioBufferListener(listener);
        }
    }

    public void unregisterAudioBufferListener(OnAudioBufferAvailableListener listener) {
        mDeviceManager.unregisterAudioBufferListener(listener);
    }

    /** The published track counts what it sends: each frame after mixing, effects and written PCM. */
    public void setSentAudioListener(OnAudioBufferAvailableListener listener) {
        mSentListener = listener;
    }

    /**
     * The network probe: while a listener is set the microphone records (if the config enables it)
     * and its frames go to the listener as captured, past the mixer and the data listeners.
     */
    public synchronized void enableRTCProbe(OnAudioBufferAvailableListener listener) {
        // With the microphone disabled the probe listener is dropped, but the device manager still
        // learns that a probe was requested.
        mProbeListener = RTCEngineImpl.getInstance().getRTCConfig().isMicrophoneEnable() ? listener : null;
        try {
            mDeviceManager.enableRTCProbe(listener != null);
        } catch (UnsatisfiedLinkError e) {
            inputChanged(e);
        }
        followAudioInput();
    }

    /** Each captured frame before mixing; a returned array of the same length replaces it. */
    public void setAudioDataListener(IRCRTCAudioDataListener listener) {
        mDeviceManager.setAudioDataListener(listener);
    }

    /** Mute sends silence from the microphone and tells the room. */
    @Override
    public void mute(boolean mute) {
        // The device mute is applied before the base stream records the state.
        mDeviceManager.muteAudio(mute);
        super.mute(mute);
    }

    /** New 3A settings; without a live track they reach the WebRTC core as message 2062. */
    public void setAudioConfig(RCRTCAudioStreamConfig config) {
        mDeviceManager.updateAudioConfig(config, track instanceof AudioTrack ? (AudioTrack) track : null);
    }

    /**
     * The send bitrate goes to the room (message 2061) and, in a live room, to its live mix (2065); the scenario
     * switches the 3A preset and play mode.
     */
    public void setAudioQuality(RCRTCParamsType.AudioQuality quality, RCRTCParamsType.AudioScenario scenario) {
        mAudioQuality = quality;
        // The 3A preset switches only when the scenario changes; the quality messages go out on
        // every call.
        if (scenario != mAudioScenario) {
            mAudioScenario = scenario;
            mDeviceManager.switchSpeechMusicMode(track instanceof AudioTrack ? (AudioTrack) track : null, scenario, null);
        }
        // Sent even for a null quality; only the live-mix message checks for null.
        RTCEngineImpl.getInstance().sendMessage(2061, quality);
        RCRoomImpl room = (RCRoomImpl) RTCEngineImpl.getInstance().getRoom();
        // Every room type except MEETING gets the live-mix bitrate.
        if (quality != null && room != null && room.getRoomType() != RCRTCRoomType.MEETING) {
            RTCEngineImpl.getInstance().sendMessage(2065, quality.getBitrate());
        }
    }

    /** Ear monitoring: the captured voice is played back into the headset. */
    public void setEcho(boolean enable) {
        try {
            mDeviceManager.setEcho(enable);
        } catch (UnsatisfiedLinkError e) {
            inputChanged(e);
        }
        followAudioInput();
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
        // stop clears mCapturing, but a running probe keeps the microphone recording.
        stop();
        // The uri and ssrc belong to the released room.
        setUri(null);
        mSsrc = 0;
        if (mEffectManager != null) {
            // The effect manager itself is kept for the next room.
            mEffectManager.stopAllEffects();
        }
    }

    public void switchToAudienceResetStream() {
        resetStream();
    }

    /** Rebuilds the record input after the record source changed (ear monitoring). */
    public void resetAudioInput() {
        try {
            mDeviceManager.resetAudioInput();
        } catch (UnsatisfiedLinkError e) {
            inputChanged(e);
        }
        followAudioInput();
    }

    /**
     * No native device module: the module swapped its Java input and stopped at the native call,
     * before it applied its echo flag to the new input; that is done here (mute follows below).
     */
    private void inputChanged(UnsatisfiedLinkError e) {
        FinLog.w(TAG, "no native audio device module: " + e);
        // The device module is taken to be a CustomAudioDeviceModule; the echo flag comes from its
        // builder.
        CustomAudioDeviceModule module = (CustomAudioDeviceModule) mDeviceManager.getAudioDeviceModule();
        module.getAudioInput().setEcho(module.getBuilder().getEcho());
    }

    /**
     * Plays the part of the native device module: capture runs on the module's current input, so
     * after an input swap the old input stops and the new one starts with the mute state.
     */
    private synchronized void followAudioInput() {
        // Record while published or while a probe listener is set; otherwise no input.
        IAudioInput input = !mCapturing && mProbeListener == null ? null
                : ((CustomAudioDeviceModule) mDeviceManager.getAudioDeviceModule()).getAudioInput();
        // Same input: nothing to do, so repeated calls never restart recording.
        if (input == mCapturingInput) {
            return;
        }
        RTCEngineImpl engine = RTCEngineImpl.getInstance();
        if (mCapturingInput != null) {
            // The old input stops and RECORD_STOPPED is sent before the new one starts.
            mCapturingInput.stopRecording();
            engine.engineLocalAudioEventNotify(RCRTCAudioEventCode.RECORD_STOPPED);
        }
        // Kept even if recording fails, so a later call with the same input does not retry.
        mCapturingInput = input;
        if (input != null) {
            // Mute is set before recording starts, so the first frame already follows it.
            input.setMicrophoneMute(mDeviceManager.isAudioMute());
            // 2 channels when stereo, else 1; frames go to mSender.
            if (input.startRecording(engine.getAudioSampleRate(), engine.isStereo() ? 2 : 1, mSender)) {
                engine.engineLocalAudioEventNotify(RCRTCAudioEventCode.RECORD_STARTED);
            } else {
                FinLog.e(TAG, "the microphone cannot record");
                engine.engineLocalAudioEventNotify(RCRTCAudioEventCode.RECORD_START_FAILED);
            }
        }
    }

    @Override
    public synchronized void release() {
        super.release();
        // Cleared before stop so that followAudioInput stops recording.
        mProbeListener = null;
        stop();
        RTCAudioRouteManagerImpl.getInstance().removeListener(mDeviceManager);
        AudioMixer.getInstance().setDefaultAudioStream(null);
        if (mEffectManager != null) {
            unregisterAudioBufferListener(mEffectManager);
            // Unregistered before release, so the device manager never feeds a released effect
            // manager.
            mEffectManager.release();
            mEffectManager = null;
        }
        // Released last, after every listener it feeds is gone.
        mDeviceManager.release();
    }
}
