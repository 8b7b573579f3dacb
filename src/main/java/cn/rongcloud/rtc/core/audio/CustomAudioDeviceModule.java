/*
 * Builds an audio device module whose capture side is an IAudioInput, either CustomAudioRecord or
 * CustomEchoAudioRecorder as chosen by EAudioInput, and whose playback side is a CustomAudioTrack.
 * The Builder gathers settings, with the sample rate defaulting from the AudioManager, and passes
 * them plus itself to the private constructor. The native module is created on the first
 * getNativeAudioDeviceModulePointer() call and freed by release(), both under nativeLock.
 * changeAudioInput() builds a new input from another Builder, hands it to the native module, then
 * reapplies the beautifier, echo and mute settings. Mute, echo and beautifier calls go to the
 * current input or to the output.
 */
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder.AudioSource;

import cn.rongcloud.rtc.core.JniCommon;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;
import cn.rongcloud.rtc.utils.ReportUtil;

public class CustomAudioDeviceModule implements AudioDeviceModule {

    private final Context context;
    private final AudioManager audioManager;
    private int audioSource;
    private final boolean useStereoInput;
    private final boolean useStereoOutput;

    private IAudioInput audioInput;
    private final CustomAudioTrack audioOutput;
    private final int sampleRate;

    private static final String TAG = "CustomAudioDeviceModule";

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private AudioManager audioManager;
        /**
         * Default capture source. CustomAudioRecord receives it, and the native module receives it
         * on creation and on input change.
         */
        private int audioSource = AudioSource.VOICE_COMMUNICATION;
        private int audioFormat = AudioFormat.ENCODING_PCM_16BIT; // fixed for short
        private int sampleRate;
        private boolean useStereoInput;
        private boolean useStereoOutput;
        /**
         * Set to AUDIORECORD in the constructor. Any other value makes createAudioDeviceModule()
         * leave the input null.
         */
        private EAudioInput eAudioInputType;
        private OnAudioBufferAvailableListener preListener;
        private OnAudioBufferAvailableListener postlistener;
        private OnAudioDeviceErrorListener onAudioDeviceErrorListener;
        private CustomAudioRecord.AudioRecordProxy aRecordProxy;
        private CustomAudioTrack.AudioTrackProxy aTrackProxy;
        private AudioMixerSourceEvents mixerSourceEvents;
        /**
         * Echo and mute are read only by changeAudioInput(); createAudioDeviceModule() does not
         * apply them.
         */
        private boolean isEcho;
        private boolean isMute;

        /**
         * The default sample rate is read from the context's AudioManager here. Calling
         * setAudioManager() later does not recompute it.
         */
        private Builder(Context context) {
            this.context = context;
            this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.sampleRate = RongRtcAudioManager.getSampleRate(audioManager);
            this.eAudioInputType = EAudioInput.AUDIORECORD;
        }

        public Builder setAudioInputType(EAudioInput type) {
            Logging.d(TAG, "EAudioInput type is : " + type);
            this.eAudioInputType = type;
            return this;
        }

        /**
         * Both listeners go to either input type, and changeAudioInput() reads them back through
         * the getters.
         */
        public Builder setPreListener(OnAudioBufferAvailableListener listener) {
            this.preListener = listener;
            return this;
        }

        public OnAudioBufferAvailableListener getPreListener() {
            return preListener;
        }

        public Builder setPostListener(OnAudioBufferAvailableListener listener) {
            this.postlistener = listener;
            return this;
        }

        public OnAudioBufferAvailableListener getPostListener() {
            return postlistener;
        }

        /**
         * Only CustomEchoAudioRecorder receives the error listener.
         */
        public Builder setErrorListener(OnAudioDeviceErrorListener listener) {
            this.onAudioDeviceErrorListener = listener;
            return this;
        }

        public OnAudioDeviceErrorListener getErrorListener() {
            return onAudioDeviceErrorListener;
        }

        public Builder setMixerSourceEvents(AudioMixerSourceEvents mixerSourceEvents) {
            this.mixerSourceEvents = mixerSourceEvents;
            return this;
        }

        public AudioMixerSourceEvents getMixerSourceEvents() {
            return mixerSourceEvents;
        }

        /**
         * Used only for the AUDIORECORD input; the track proxy goes to CustomAudioTrack in every
         * case.
         */
        public Builder setAudioRecordProxy(CustomAudioRecord.AudioRecordProxy proxy) {
            this.aRecordProxy = proxy;
            return this;
        }

        public CustomAudioRecord.AudioRecordProxy getAudioRecordProxy() {
            return aRecordProxy;
        }

        public Builder setAudioTrackProxy(CustomAudioTrack.AudioTrackProxy proxy) {
            this.aTrackProxy = proxy;
            return this;
        }

        public CustomAudioTrack.AudioTrackProxy getAudioTrackProxy() {
            return aTrackProxy;
        }

        public EAudioInput getAudioInputType() {
            return this.eAudioInputType;
        }

        public Builder setSampleRate(int sampleRate) {
            Logging.d(TAG, "Sample rate overridden to: " + sampleRate);
            this.sampleRate = sampleRate;
            return this;
        }

        public int getSampleRate() {
            return this.sampleRate;
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public int getAudioSource() {
            return this.audioSource;
        }

        public Builder setAudioManager(AudioManager manager) {
            this.audioManager = manager;
            return this;
        }

        public AudioManager getAudioManager() {
            return this.audioManager;
        }

        /**
         * Only CustomAudioRecord receives the format; the OPENSLES input does not.
         */
        public Builder setAudioFormat(int audioFormat) {
            this.audioFormat = audioFormat;
            return this;
        }

        public int getAudioFormat() {
            return audioFormat;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            this.useStereoInput = useStereoInput;
            return this;
        }

        public boolean getUseStereoInput() {
            return this.useStereoInput;
        }

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            this.useStereoOutput = useStereoOutput;
            return this;
        }

        public boolean getUseStereoOutput() {
            return this.useStereoOutput;
        }

        public Builder setEcho(boolean enable) {
            this.isEcho = enable;
            return this;
        }

        public boolean getEcho() {
            return this.isEcho;
        }

        public Builder setMute(boolean enable) {
            this.isMute = enable;
            return this;
        }

        public boolean getMute() {
            return this.isMute;
        }

        /**
         * The output track is always created, while the input is created only for AUDIORECORD or
         * OPENSLES. The builder itself is stored, so getBuilder() returns it until
         * changeAudioInput() replaces it.
         */
        public AudioDeviceModule createAudioDeviceModule() {
            IAudioInput audioInput = null;
            if (eAudioInputType == EAudioInput.AUDIORECORD) {
                audioInput = new CustomAudioRecord(preListener, postlistener, context, audioManager,
                                                   aRecordProxy, audioSource, audioFormat);
                audioInput.setMixerSourceEventsListener(mixerSourceEvents);
            } else if (eAudioInputType == EAudioInput.OPENSLES) {
                audioInput = new CustomEchoAudioRecorder(preListener, postlistener,
                                                         onAudioDeviceErrorListener);
                // With a null input, setMicrophoneMute() is skipped, setEcho() reports an error
                // and changeAudioInput() returns at once.
                audioInput.setMixerSourceEventsListener(mixerSourceEvents);
            }
            final CustomAudioTrack audioOutput =
                    new CustomAudioTrack(context, audioManager, aTrackProxy);
            return new CustomAudioDeviceModule(context, audioManager, audioSource, audioInput,
                                               audioOutput, sampleRate, useStereoInput,
                                               useStereoOutput, this);
        }
    }

    /**
     * Guards nativeAudioDeviceModule, where 0 means not created yet or already released.
     */
    private final Object nativeLock = new Object();
    private long nativeAudioDeviceModule;

    private CustomAudioDeviceModule(Context context, AudioManager audioManager,
                                    int audioSource, IAudioInput audioInput,
                                    CustomAudioTrack audioOutput,
                                    int sampleRate, boolean useStereoInput, boolean useStereoOutput,
                                    Builder builder) {
        this.context = context;
        this.audioManager = audioManager;
        this.audioSource = audioSource;
        this.audioInput = audioInput;
        this.audioOutput = audioOutput;
        this.sampleRate = sampleRate;
        this.useStereoInput = useStereoInput;
        this.useStereoOutput = useStereoOutput;
        this.builder = builder;
    }

    @Override
    public long getNativeAudioDeviceModulePointer() {
        synchronized (nativeLock) {
            // Created on first request. After release() resets the handle to 0, the next call
            // creates a new native module.
            if (nativeAudioDeviceModule == 0) {
                nativeAudioDeviceModule =
                        nativeCreateAudioDeviceModule(context, audioManager, audioInput,
                                audioOutput, audioSource,
                                sampleRate, useStereoInput, useStereoOutput);
            }
            return nativeAudioDeviceModule;
        }
    }

    @Override
    public void release() {
        synchronized (nativeLock) {
            if (nativeAudioDeviceModule != 0) {
                // The handle is reset after release so a second release() call does nothing.
                JniCommon.nativeReleaseRef(nativeAudioDeviceModule);
                nativeAudioDeviceModule = 0;
            }
        }
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        Logging.d(TAG, "setSpeakerMute: " + mute);
        audioOutput.setSpeakerMute(mute);
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        Logging.d(TAG, "setMicrophoneMute: " + mute);
        if (null != audioInput) {
            audioInput.setMicrophoneMute(mute);
        }
    }

    @Override
    public void setEcho(boolean enable) {
        // Without an input the request is reported as an app error and dropped.
        if (audioInput == null) {
            ReportUtil.appError(ReportUtil.TAG.ENABLE_EAR_MONITOR, "msg",
                                new Object[]{"audioInput is null"});
            return;
        }
        audioInput.setEcho(enable);
    }

    /**
     * Kept so changeAudioInput() can apply the same plugin to the new input.
     */
    VoiceBeautifierPlugin mVoiceBeautifierPlugin;

    @Override
    public void setVoiceBeautifier(VoiceBeautifierPlugin plugin) {
        mVoiceBeautifierPlugin = plugin;
        if (audioInput != null) {
            audioInput.setVoiceBeautifier(plugin);
        }
    }

    /**
     * Initially the builder that created this module; changeAudioInput() replaces it.
     */
    private Builder builder;

    @Override
    public void changeAudioInput(Builder builder) {
        // When the module was created without an input, input changes are ignored and the stored
        // builder is left unchanged.
        if (audioInput == null) {
            return;
        }
        this.builder = builder;
        // If the new builder's type matches neither branch, the old input object stays in place
        // and is passed to the native side again.
        if (builder.getAudioInputType() == EAudioInput.AUDIORECORD) {
            audioInput = new CustomAudioRecord(builder.getPreListener(), builder.getPostListener(),
                                               context, builder.getAudioManager(),
                                               builder.getAudioRecordProxy(),
                                               builder.getAudioSource(),
                                               builder.getAudioFormat());
            audioInput.setMixerSourceEventsListener(builder.getMixerSourceEvents());
        } else if (builder.getAudioInputType() == EAudioInput.OPENSLES) {
            audioInput =
                    new CustomEchoAudioRecorder(builder.getPreListener(), builder.getPostListener(),
                            builder.getErrorListener());
            audioInput.setMixerSourceEventsListener(builder.getMixerSourceEvents());
        }
        // The stored handle is used as is. It is not created here, so it is 0 if
        // getNativeAudioDeviceModulePointer() was never called or release() ran.
        nativeChangeAudioInput(nativeAudioDeviceModule, context, builder.getAudioManager(),
                audioInput, builder.getAudioSource(),
                builder.getSampleRate(), builder.getUseStereoInput(),
                builder.getUseStereoOutput());

        // These settings are applied after the native switch and come from the new builder, not
        // from earlier setEcho or setMicrophoneMute calls. The beautifier is the last one set,
        // which may be null.
        audioInput.setVoiceBeautifier(mVoiceBeautifierPlugin);
        audioInput.setEcho(builder.getEcho());
        audioInput.setMicrophoneMute(builder.getMute());

        ReportUtil.libRes(ReportUtil.TAG.CHANGEAUDIOINPUT,
                          "audioSource|isEcho|isMute|inputType",
                          builder.getAudioSource(),
                          builder.getEcho(), builder.getMute(), builder.getAudioInputType());
    }

    /**
     * The returned object can change after changeAudioInput().
     */
    public IAudioInput getAudioInput() {
        return audioInput;
    }

    public Builder getBuilder() {
        return builder;
    }

    private static native long nativeCreateAudioDeviceModule(Context context,
            AudioManager audioManager, IAudioInput iAudioInput, CustomAudioTrack audioOutput,
            int audioSource, int sampleRate, boolean useStereoInput, boolean useStereoOutput);

    private static native void nativeChangeAudioInput(long nativeAudioDeviceModule, Context context,
            AudioManager audioManager, IAudioInput audioInput, int audioSource, int sampleRate,
            boolean useStereoInput, boolean useStereoOutput);
}
