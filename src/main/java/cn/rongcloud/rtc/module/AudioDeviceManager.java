/*
 * Owns the capture and playback side of the RTC audio path by building a CustomAudioDeviceModule
 * around one RongAudioRecord proxy and one RongAudioTrack proxy, and by wiring in three callbacks
 * that every later rebuild of the input reuses. Frames handed to the pre listener are muted,
 * volume-scaled, optionally dumped to a PCM file and offered to an app listener that may replace
 * the bytes. Frames handed to the post listener go through the voice beautifier, the registered
 * buffer listeners and a mixed-data listener. The audio scenario and the headset route together
 * choose the AudioManager mode and recording source, and the scenario also chooses a stream preset
 * that createMediaConstraints turns into processing constraints. The input is switched between
 * OPENSLES and AUDIORECORD on device errors, echo toggling, explicit reset and RTC probe mode, and
 * each rebuild carries the current mute flag, while public setters write isAudioMute,
 * recordingVolume and rtcProbeEnable for the callbacks to read.
 */
package cn.rongcloud.rtc.module;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.audioroute.RCAudioRouteChangeListener;
import cn.rongcloud.rtc.audioroute.RCAudioRouteType;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCSyncCallBack;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.RongAudioRecord;
import cn.rongcloud.rtc.core.RongAudioTrack;
import cn.rongcloud.rtc.core.audio.AudioDeviceModule;
import cn.rongcloud.rtc.core.audio.AudioMixerSourceEvents;
import cn.rongcloud.rtc.core.audio.CustomAudioDeviceModule;
import cn.rongcloud.rtc.core.audio.EAudioInput;
import cn.rongcloud.rtc.core.audio.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.core.audio.OnAudioDeviceErrorListener;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;
import cn.rongcloud.rtc.recordcallback.RecordCallBackManger;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.PCMFileWriter;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered as a route listener so a headset being plugged in or removed re-runs
 * switchAudioRecorder with the scenario already in effect.
 */
public class AudioDeviceManager implements RCAudioRouteChangeListener {


    private static final String TAG = "AudioDeviceManager";

    /**
     * Echo keys: createMediaConstraints sets the first one "true" only for AEC_MODE1 and the DA
     * key "true" only for AEC_MODE2, so at most one of them is "true"; the second key follows the
     * echo filter flag on its own.
     */
    private static final String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";
    private static final String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT = "googDAEchoCancellation";

    /**
     * Gain keys: googAutoGainControl follows isAGCControl, the experimental AGC key is always
     * written "false" and the limiter always "true", while target and compression take the
     * preset's numbers.
     */
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_EXPERIMENTAL_AGC = "googAutoGainControl2";
    private static final String AUDIO_AGC_TX_AGC_TARGET_DBOV = "txAgcTargetDbov";
    private static final String AUDIO_AGC_TX_AGC_DIGITAL_COMPRESSION_GAIN =
            "txAgcDigitaCompressionGain";
    private static final String AUDIO_AGC_TX_AGC_LIMITER = "txAgcLimiter";
    /**
     * Pre-amplifier switch and its fixed gain factor, both copied as strings from the current
     * audioConfig.
     */
    private static final String AUDIO_PRE_AMPLIFIER = "preAmplifier";
    private static final String AUDIO_PRE_AMPLIFIER_LEVEL = "fixedGainFactor";

    /**
     * Noise-suppression keys; which of them are present and set "true" depends on the NS mode
     * switch in createMediaConstraints.
     */
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL = "googNoiseSuppressionLevel";
    private static final String AUDIO_EXPERIMENTAL_NS = "googNoiseSuppression2";

    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_TYPING_DETECTION = "googTypingNoiseDetection";
    private static final String AUDIO_RESIDUAL_ECHO_DETECTOR = "residualEchoDetector";
    private static final String AUDIO_DISABLE_COMFORT_NOISE = "disableComfortNoise";
    private static final String AUDIO_STEREO_SWAPPING = "googAudioMirroring";
    private static final String AUDIO_JITTER_BUFFER_MAX_PACKETS = "jitterBufferMaxPackets";
    /**
     * Of the jitter-buffer keys, createMediaConstraints writes only fast-accelerate and RTX
     * handling, both as "true".
     */
    private static final String AUDIO_JITTER_BUFFER_FAST_ACCELERATE = "jitterBufferFastAccelerate";
    private static final String AUDIO_JITTER_BUFFER_MIN_DELAY_MS = "jitterBufferMinDelayMs";
    private static final String AUDIO_JITTER_BUFFER_ENABLE_RTX_HANDLING = "jitterBufferEnableRtxHandling";
    //音频音量默认为满
    private static final int DEFAULT_RECORDING_VOLUME = 100;

    /**
     * Both scenario factors are 1, so the volume passed on in the pre listener equals
     * recordingVolume, e.g. 100 * 1 = 100 at the default.
     */
    private final double DEFAULT_AUDIO_PERCENT = 1;
    private final double MUSIC_AUDIO_PERCENT = 1;

    /**
     * Chosen per scenario by refreshAudioConstraints and multiplied with recordingVolume on every
     * captured frame.
     */
    private double audioPercent = DEFAULT_AUDIO_PERCENT;
    private AudioDeviceModule audioDeviceModule;
    /**
     * Read by the pre listener to zero each frame and passed to the builder on every input
     * rebuild, so a new input starts with the same mute state.
     */
    private boolean isAudioMute;
    private boolean isEcho;
    /**
     * One proxy instance shared by every module rebuild, so isRecording and switchAudioRecorder
     * keep working after the input changes.
     */
    private RongAudioRecord rongAudioRecord;
    /**
     * Replaced with a new object on every createMediaConstraints call; getAudioConstraints and
     * updateAudioConstraints hand out whichever set was built last.
     */
    private MediaConstraints audioConstraints;
    private static  final Map<String, Integer> AGC_CONFIG_MAP = new HashMap<>();
    static {
        AGC_CONFIG_MAP.put("Nexus 5", 6);
    }

    /**
     * Replaced by a preset in refreshAudioConstraints or by the caller's config in
     * updateAudioConfig; createMediaConstraints reads every processing value from it.
     */
    private RCAudioStreamConfigImpl audioConfig; //音频质量与场景参数
    //音频录制音量
    private int recordingVolume = DEFAULT_RECORDING_VOLUME;
    //本地音频数据
    private byte[] localFrame;
    /**
     * Reused copy of post-processing data for the mixed listener, reallocated only when the frame
     * size changes.
     */
    private byte[] localMixedFrame;

    /**
     * Frame holders are created lazily on the first frame and then reused, so the same object
     * reaches the listener every time.
     */
    private RCRTCAudioFrame audioFrame = null;
    private RCRTCAudioFrame mixedAudioFrame = null;

    //采集到的音频数据回调
    private IRCRTCAudioDataListener mAudioDataListener;
    /**
     * Fed from the post listener; its return value is ignored, so unlike mAudioDataListener it
     * cannot change the data.
     */
    private IRCRTCAudioDataListener mMixedAudioDataListener;
    /**
     * CopyOnWriteArrayList lets listeners be added or removed from other threads while the post
     * listener iterates, without ConcurrentModificationException.
     */
    private List<OnAudioBufferAvailableListener> audioBufferListeners = new CopyOnWriteArrayList<>();

    private AudioManager audioManager;
    //录音监听
    private RecordCallBackManger recordCallBackManger;

    /**
     * Playback proxy; set to null by release, after which remote PCM listener setup and probe
     * toggling skip it.
     */
    private RongAudioTrack mRongAudioTrack;
    private VoiceBeautifierPlugin voiceBeautifierPlugin;

    /**
     * Starts as DEFAULT and is updated only in switchSpeechMusicMode; route changes and
     * updateAudioConfig reuse it.
     */
    private RCRTCParamsType.AudioScenario audioScenario;
    /**
     * True only while the last reported route was HEADSET.
     */
    private boolean earphoneEnable = false;

    /**
     * Opened lazily by storePreData while its flag is set, closed on the next frame after the flag
     * is cleared, or on release.
     */
    private PCMFileWriter preMicFile;
    private boolean storePreData = false;
    /**
     * While true, the pre, post and error callbacks all return at once without touching the data
     * or the input.
     */
    private boolean rtcProbeEnable;
    /**
     * Guards isReleased so enableRTCProbe cannot switch the input of a module that release has
     * already torn down.
     */
    private Object releaseLock = new Object();
    private boolean isReleased = false;
    /**
     * Input type that was active before probe mode forced AUDIORECORD; null when there is nothing
     * to restore.
     */
    private EAudioInput preAudioInputType;
    private AudioMixerSourceEvents mixerSourceEvents;
    private RCRTCConfigImpl rtcConfig;

    /**
     * Order matters: the audio manager is fetched first because the recording callback and the
     * device module need it, and initLocalSource runs before mRongAudioTrack exists, so at
     * construction it only sets the play mode and builds constraints with comfort noise not
     * disabled.
     */
    public AudioDeviceManager(Context context, RCRTCConfigImpl rtcConfig, RCAudioStreamConfigImpl audioConfig, AudioMixerSourceEvents mixerSourceEvents) {
        this.audioConfig = audioConfig;
        // A null context yields a null audio manager; switchAudioRecorder and the recording
        // callback then skip their work.
        audioManager = getAudioManager(context);
        recordCallBackManger = new RecordCallBackManger();
        // Initialized before the recording callback is registered, because that callback forwards
        // each configuration change to it.
        recordCallBackManger.init();
        this.mixerSourceEvents = mixerSourceEvents;
        audioScenario = RCRTCParamsType.AudioScenario.DEFAULT;
        registerAudioRecordingCallback();
        initLocalSource();
        initAudioDeviceModule(context, rtcConfig, mixerSourceEvents);
    }

    /**
     * Read from the engine each time a builder is made, so every rebuild uses the engine's current
     * recording source.
     */
    private int getRecordAudioSourceByModule(){
        return RTCEngineImpl.getInstance().getRecordAudioSource();
    }

    /**
     * Kept in a field as well, because the post listener reads the plugin directly on each frame.
     */
    public void setVoiceBeautifier(VoiceBeautifierPlugin plugin){
        if(audioDeviceModule != null) {
            audioDeviceModule.setVoiceBeautifier(plugin);
        }
        this.voiceBeautifierPlugin = plugin;
    }

    private void registerAudioRecordingCallback(){
        // AudioManager.AudioRecordingCallback exists only from API 24 (N), so older devices get no
        // recording-configuration monitoring.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(audioManager != null) {
                // Created once and reused, so unregisterAudioRecordingCallback removes the same
                // instance that was registered.
                if(mAudioRecordingCallback == null){
                    mAudioRecordingCallback = new AudioManager.AudioRecordingCallback() {
                        @Override
                        public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                            super.onRecordingConfigChanged(configs);
                            recordCallBackManger.monitor(configs);
                        }
                    };
                }
                // Callbacks are delivered on the engine's handler thread.
                audioManager.registerAudioRecordingCallback(mAudioRecordingCallback, RTCEngineImpl.getInstance().getHandler());
            }
        }
    }

    private void unregisterAudioRecordingCallback(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(audioManager != null) {
                if(mAudioRecordingCallback != null) {
                    audioManager.unregisterAudioRecordingCallback(mAudioRecordingCallback);
                }
            }
        }
    }

    private AudioManager.AudioRecordingCallback mAudioRecordingCallback;
    private AudioManager getAudioManager(Context context) {
        if (context == null) {
            return null;
        }
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onAudioRouteChanged(RCAudioRouteType currentType) {
        switch (currentType) {
            case HEADSET: {
                setEarphoneOn(true);
                this.earphoneEnable = true;
                break;
            }
            default: {
                setEarphoneOn(false);
                this.earphoneEnable = false;
                break;
            }
        }
        ReportUtil.libStatus(ReportUtil.TAG.EARPHONE_ENABLE, "earphoneType|audioScenario",
                currentType.name(), audioScenario.name());
        switchAudioRecorder(this.audioScenario, this.earphoneEnable);
    }

    private void initLocalSource() {
        // Picks MUSIC or SPEECH play mode from the config's mode; at construction mRongAudioTrack
        // is still null, so no track is recreated here.
        switchAudioTrack(audioConfig.getAudioEFCTMode());
        Log.d(TAG, "initLocalSource: ");
        createMediaConstraints(false);
    }

    /**
     * Builds the pre, post and error callbacks, stores them in fields for later rebuilds, then
     * creates the module with OPENSLES input when low-latency recording is enabled and AUDIORECORD
     * otherwise.
     */
    private void initAudioDeviceModule(Context context, final RCRTCConfigImpl rtcConfig, AudioMixerSourceEvents mixerSourceEvents) {
        this.rtcConfig = rtcConfig;
        // Given to the module as its pre listener; volume is applied before the app listener sees
        // the frame, and the app listener is skipped entirely while muted or while the microphone
        // is disabled in rtcConfig.
        OnAudioBufferAvailableListener preListener = new OnAudioBufferAvailableListener(){
            // Zero-filled buffer reused across muted frames; Java initializes new byte arrays to
            // zero.
            byte[] emptyData;
            @Override
            public void onAudioBuffer(ByteBuffer byteBuffer, int sizeInBytes, int sampleRate, int channelCount, int audioFormat) {
                if(rtcProbeEnable){
                    return;
                }
                if(isAudioMute){
                    // Reallocated only when the frame size changes, e.g. from 960 to 1920 bytes.
                    if (emptyData == null || emptyData.length != sizeInBytes) {
                        emptyData = new byte[sizeInBytes];
                    }
                    // clear moves the position back to 0 so the zeros overwrite the frame from its
                    // start.
                    byteBuffer.clear();
                    byteBuffer.put(emptyData);
                }
                // The product is truncated to int before conversion, e.g. recordingVolume 50 with
                // audioPercent 1 passes 50 to linearToLog.
                AudioUtil.adjustVolumeAsShort(byteBuffer, AudioUtil.linearToLog((int) (recordingVolume * audioPercent)));
                storePreData(byteBuffer, sampleRate, channelCount, audioFormat);
                //内部处理
                if (!isAudioMute && rtcConfig.isMicrophoneEnable() && mAudioDataListener != null) {
                    // localFrame is reused across frames and handed to the listener through
                    // audioFrame. A listener that keeps the array will see it overwritten by
                    // the next frame.
                    if (localFrame == null || localFrame.length != sizeInBytes) {
                        localFrame = new byte[sizeInBytes];
                    }
                    // The put above may have left the position at the end of the frame, so it is
                    // rewound before copying out sizeInBytes bytes.
                    byteBuffer.rewind();
                    byteBuffer.get(localFrame,0,localFrame.length);
                    if (audioFrame == null) {
                        audioFrame = new RCRTCAudioFrame();
                    }
                    audioFrame.setBytes(localFrame);
                    audioFrame.setChannels(channelCount);
                    audioFrame.setSampleRate(sampleRate);
                    // Only PCM 16-bit counts as 2 bytes per sample; every other format is reported
                    // as 1.
                    audioFrame.setBytesPerSample(audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1);

                    byte[] tmp = null;
                    // Read into a local so a concurrent setAudioDataListener(null) between the
                    // check and the call cannot cause a NullPointerException.
                    IRCRTCAudioDataListener audioDataListener = mAudioDataListener;
                    if (audioDataListener != null) {
                        tmp = audioDataListener.onAudioFrame(audioFrame);
                    }
                    //需要更新数据
                    if (tmp != null) {
                        // 长度不等，异常数据直接丢弃
                        if (tmp.length == byteBuffer.capacity()) {
                            // The replacement is written back from position 0; e.g. a 960-byte
                            // buffer accepts only a 960-byte array.
                            byteBuffer.clear();
                            byteBuffer.put(tmp);
                        } else {
                            FinLog.e(TAG, "Error:The processed data is not the same length as the original data.");
                        }
                        tmp = null;
                    }
                }
            }
        };

        // Given to the module as its post listener; the beautifier, the registered listeners and
        // the mixed listener run in that order on the same buffer, so later stages receive the
        // buffer after earlier ones have had it.
        OnAudioBufferAvailableListener postListener = new OnAudioBufferAvailableListener(){

            @Override
            public void onAudioBuffer(ByteBuffer byteBuffer, int sizeInBytes, int sampleRate, int channelCount, int audioFormat) {
                if(rtcProbeEnable){
                    return;
                }
                if(voiceBeautifierPlugin != null){
                    voiceBeautifierPlugin.process(byteBuffer, sizeInBytes);
                }
                for (OnAudioBufferAvailableListener listener : audioBufferListeners){
                    listener.onAudioBuffer(byteBuffer, sizeInBytes, sampleRate, channelCount, audioFormat);
                }
                if (mMixedAudioDataListener != null) {
                    if (localMixedFrame == null || localMixedFrame.length != sizeInBytes) {
                        localMixedFrame = new byte[sizeInBytes];
                    }
                    // clear resets the position to 0 so the copy starts at the first byte
                    // regardless of what earlier listeners did to the position.
                    byteBuffer.clear();
                    byteBuffer.get(localMixedFrame,0,localMixedFrame.length);

                    if (mixedAudioFrame == null) {
                        mixedAudioFrame = new RCRTCAudioFrame();
                    }
                    mixedAudioFrame.setBytes(localMixedFrame);
                    mixedAudioFrame.setChannels(channelCount);
                    mixedAudioFrame.setSampleRate(sampleRate);
                    mixedAudioFrame.setBytesPerSample(audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1);
                    // Local copy for the same reason as in the pre listener: the field may be
                    // cleared by another thread between the check and the call.
                    IRCRTCAudioDataListener mixedAudioDataListener = mMixedAudioDataListener;
                    if (mixedAudioDataListener != null) {
                        mixedAudioDataListener.onAudioFrame(mixedAudioFrame);
                    }
                }
            }

        };
        // The record and track proxies are created before any module so the same instances can be
        // passed to the first builder and to every rebuild.
        rongAudioRecord = new RongAudioRecord(audioManager, recordCallBackManger);
        // Kept in fields so the error, echo, reset and probe paths can rebuild the input with
        // identical callbacks.
        mPreListener = preListener;
        mPostListener = postListener;
        mRongAudioTrack = new RongAudioTrack();
        // Maps the error code to a label, reports it, then rebuilds the input as AUDIORECORD; e.g.
        // -2 is reported as "OpenSLES Recorder Error", and any code other than -1, -2 or -3 as
        // "Device".
        OnAudioDeviceErrorListener onAudioDeviceErrorListener = new OnAudioDeviceErrorListener() {
            @Override
            public void onAudioDeviceError(int errorCode) {
                if(rtcProbeEnable){
                    return;
                }
                String device = "Device";
                if(errorCode == -1){
                    device = "Engine";
                } else if(errorCode == -2){
                    device = "Recorder";
                } else if (errorCode == -3){
                    device = "Player";
                }
                ReportUtil.libError(ReportUtil.TAG.OPENSLES_DEVICE_ERR, "code|desc",
                        errorCode, "OpenSLES " + device + " Error");
                ReportUtil.libTask(ReportUtil.TAG.CHANGEAUDIOINPUT, "reason|target",
                        "OpenSLES error", "audiorecord");

                // OpenSLES 出错时改用 AudioRecord 采集
                audioDeviceModule.changeAudioInput(CustomAudioDeviceModule.builder(RTCEngineImpl.getInstance().getContext())
                        .setAudioManager(audioManager)
                        .setAudioSource(getRecordAudioSourceByModule())
                        .setSampleRate(RTCEngineImpl.getInstance().getRTCConfig().getAudioSampleRate())
                        .setUseStereoInput(RTCEngineImpl.getInstance().getRTCConfig().isStereo())
                        .setUseStereoOutput(RTCEngineImpl.getInstance().getRTCConfig().isStereo())
                        .setAudioRecordProxy(rongAudioRecord)
                        .setAudioTrackProxy(mRongAudioTrack)
                        .setPreListener(mPreListener)
                        .setMixerSourceEvents(mixerSourceEvents)
                        .setPostListener(mPostListener)
                        .setErrorListener(mErrorListener)
                        .setMute(isAudioMute)
                        .setAudioInputType(EAudioInput.AUDIORECORD)
                );
            }
        };
        // Stored so rebuilt inputs carry this same listener and can fall back again after a later
        // error.
        mErrorListener =onAudioDeviceErrorListener;
        CustomAudioDeviceModule.Builder builder = CustomAudioDeviceModule.builder(context)
                .setAudioManager(audioManager)
                .setAudioSource(getRecordAudioSourceByModule())
                .setSampleRate(rtcConfig.getAudioSampleRate())
                .setUseStereoInput(rtcConfig.isStereo())
                .setUseStereoOutput(rtcConfig.isStereo())
                .setAudioRecordProxy(rongAudioRecord)
                .setMixerSourceEvents(mixerSourceEvents)
                .setAudioTrackProxy(mRongAudioTrack)
                .setPreListener(mPreListener)
                .setPostListener(mPostListener)
                .setErrorListener(onAudioDeviceErrorListener);
        if(rtcConfig.isLowLatencyRecordingEnabled()){
            builder.setAudioInputType(EAudioInput.OPENSLES);
        } else {
            builder.setAudioInputType(EAudioInput.AUDIORECORD);
        }
        audioDeviceModule = builder.createAudioDeviceModule();
    }

    OnAudioBufferAvailableListener mPreListener;
    OnAudioBufferAvailableListener mPostListener;
    OnAudioDeviceErrorListener mErrorListener;

    /**
     * With low-latency recording enabled the flag goes straight to the module; otherwise the input
     * is rebuilt with the echo flag, as OPENSLES when enabling and AUDIORECORD when disabling.
     */
    public void setEcho(boolean enable){
        if(RTCEngineImpl.getInstance().getRTCConfig().isLowLatencyRecordingEnabled()){
            audioDeviceModule.setEcho(enable);
        } else {
            CustomAudioDeviceModule.Builder builder = CustomAudioDeviceModule.builder(RTCEngineImpl.getInstance().getContext())
                    .setAudioManager(audioManager)
                    .setAudioSource(getRecordAudioSourceByModule())
                    .setSampleRate(RTCEngineImpl.getInstance().getRTCConfig().getAudioSampleRate())
                    .setUseStereoInput(RTCEngineImpl.getInstance().getRTCConfig().isStereo())
                    .setUseStereoOutput(RTCEngineImpl.getInstance().getRTCConfig().isStereo())
                    .setAudioRecordProxy(rongAudioRecord)
                    .setAudioTrackProxy(mRongAudioTrack)
                    .setPreListener(mPreListener)
                    .setPostListener(mPostListener)
                    .setErrorListener(mErrorListener)
                    .setMixerSourceEvents(mixerSourceEvents)
                    .setEcho(enable)
                    .setMute(isAudioMute);
            if(enable) {
                ReportUtil.libTask(ReportUtil.TAG.CHANGEAUDIOINPUT, "reason|target",
                        "setEcho", "opensles");
                audioDeviceModule.changeAudioInput(builder
                        .setAudioInputType(EAudioInput.OPENSLES)
                );
            } else {
                ReportUtil.libTask(ReportUtil.TAG.CHANGEAUDIOINPUT, "reason|target",
                        "setEcho", "audiorecord");
                audioDeviceModule.changeAudioInput(builder
                        .setAudioInputType(EAudioInput.AUDIORECORD)
                );
            }
        }
    }

    public AudioDeviceModule getAudioDeviceModule() {
        return audioDeviceModule;
    }

    /**
     * Reports false when there is no record proxy.
     */
    public boolean isRecording() {
        if (rongAudioRecord != null) {
            return rongAudioRecord.isRecording();
        }
        return false;
    }

    /**
     * 静音开关
     * @param isMute
     */
    public void muteAudio(boolean isMute) {
        if (audioDeviceModule != null) {
            audioDeviceModule.setMicrophoneMute(isMute);
        }
        this.isAudioMute = isMute;
    }

    /**
     * 当前是否为静音状态
     *
     * @return
     */
    public boolean isAudioMute() {
        return isAudioMute;
    }

    /**
     * 为适应不同音乐观看场景需求，修改音频 3A和质量相关参数
     */
    private MediaConstraints refreshAudioConstraints(RCRTCParamsType.AudioScenario audioScenario, RCRTCSyncCallBack otherActions) {
        boolean disableComfortNoise = true;
        if (audioScenario == RCRTCParamsType.AudioScenario.MUSIC_CLASSROOM) {
            audioPercent = MUSIC_AUDIO_PERCENT;
            audioConfig = (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create().buildMusicClassRoomMode();
            disableComfortNoise = true;
        } else if (audioScenario == RCRTCParamsType.AudioScenario.MUSIC_CHATROOM) {
            audioPercent = MUSIC_AUDIO_PERCENT;
            audioConfig = (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create().buildMusicChatRoomMode();
            disableComfortNoise = true;
        } else {
            audioPercent = DEFAULT_AUDIO_PERCENT;
            audioConfig = (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create().buildDefaultMode();
            disableComfortNoise = false;
        }
        if (otherActions != null) {
            otherActions.syncActions();
        }
        Log.d(TAG, "refreshAudioConstraints: ");
        createMediaConstraints(disableComfortNoise);
        return this.audioConstraints;
    }

    /**
     * 切换音频场景
     *
     * @param audioTrack
     */
    public void switchSpeechMusicMode(AudioTrack audioTrack, RCRTCParamsType.AudioScenario audioScenario, RCRTCSyncCallBack otherActions) {
        Log.d(TAG, "- switchSpeechMusicMode() audioScenario:" + audioScenario);
        switchAudioConstraints(audioScenario, otherActions, audioTrack);
        switchAudioTrack(audioScenario);
        this.audioScenario = audioScenario;
        ReportUtil.libStatus(ReportUtil.TAG.EARPHONE_MUSIC_MODE, "earphoneEnable|musicMode",
                this.earphoneEnable, this.audioScenario.name());
        switchAudioRecorder(audioScenario, this.earphoneEnable);
    }


    /**
     * Only DEFAULT without a headset uses MODE_IN_COMMUNICATION and drops the music-mode source;
     * every other combination uses MODE_NORMAL and registers MediaRecorder.AudioSource.DEFAULT
     * under MUSICMODE. Synchronized so route changes and scenario switches cannot interleave their
     * mode changes.
     */
    private synchronized void switchAudioRecorder(RCRTCParamsType.AudioScenario audioScenario, boolean earphoneEnable) {
        if(audioManager == null){
            FinLog.e(TAG, "switchAudioRecorder failed ! audioManager is null");
            return;
        }
        boolean earphoneState = false;
        if (audioScenario == RCRTCParamsType.AudioScenario.DEFAULT && !earphoneEnable) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            RTCEngineImpl.getInstance().removeAudioSource(RTCEngineImpl.EAudioSource.MUSICMODE);
            Log.d(TAG, "- switchAudioRecorder()- setMode:AudioManager.MODE_IN_COMMUNICATION");
        } else {
            // 非默认场景或插入耳机时，以 MODE_NORMAL 和默认音频源采集
            String response = audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED);
            if (response != null) {
                FinLog.w(TAG,"can not response for unprocessed audio source");
            }
            int audioSource = MediaRecorder.AudioSource.DEFAULT;
            ReportUtil.libStatus(ReportUtil.TAG.EARPHONE_AUDIO_SOURCE, "earphoneEnable|audioSource",
                    earphoneEnable, audioSource);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            RTCEngineImpl.getInstance().addAudioSource(RTCEngineImpl.EAudioSource.MUSICMODE, audioSource);
            Log.d(TAG, "- switchAudioRecorder()- setMode:AudioManager.MODE_NORMAL");
        }
        // The record proxy is told the headset state and asked to switch source only after the
        // mode and engine source are set.
        if (rongAudioRecord != null) {
            rongAudioRecord.setEarphoneState(earphoneEnable);
            rongAudioRecord.switchAudioSource();
        }
    }

    /**
     * rtcConfig is assigned in initAudioDeviceModule; before that this falls back to
     * VOICE_COMMUNICATION.
     */
    private int getDefaultAudioSource() {
        if(rtcConfig != null){
            return rtcConfig.getAudioSource();
        }
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    /**
     * The two music scenarios select MUSIC play mode and everything else SPEECH, then the playback
     * track is recreated through the proxy when one exists.
     */
    private void switchAudioTrack(RCRTCParamsType.AudioScenario mode) {
        if (mode == RCRTCParamsType.AudioScenario.MUSIC_CLASSROOM || mode == RCRTCParamsType.AudioScenario.MUSIC_CHATROOM) {
            DevicesUtils.setPlayMode(DevicesUtils.AudioPlayMode.MUSIC);
        } else {
            DevicesUtils.setPlayMode(DevicesUtils.AudioPlayMode.SPEECH);
        }
        if(mRongAudioTrack != null) {
            mRongAudioTrack.reCreateAudioTrack();
        }
    }

    /**
     * 获取音频采集数据回调
     */
    public IRCRTCAudioDataListener getAudioDataListener() {
        return mAudioDataListener;
    }

    /**
     * Passing null stops the pre listener from copying frames out.
     */
    public void setAudioDataListener(IRCRTCAudioDataListener audioDataListener) {
        mAudioDataListener = audioDataListener;
    }

    public void setMixedAudioDataListener(IRCRTCAudioDataListener audioDataListener) {
        mMixedAudioDataListener = audioDataListener;
    }

    /**
     * CopyOnWriteArrayList allows duplicates, so a listener added twice is called twice per frame,
     * and each unregister removes one occurrence.
     */
    public void registerAudioBufferListener(OnAudioBufferAvailableListener listener){
        audioBufferListeners.add(listener);
    }

    public void unregisterAudioBufferListener(OnAudioBufferAvailableListener listener){
        audioBufferListeners.remove(listener);
    }

    private void clearAudioBufferListeners(){
        audioBufferListeners.clear();
    }
    /**
     * 释放
     */
    public void release() {
        synchronized (releaseLock) {
            isReleased = true;
            clearAudioBufferListeners();
            isAudioMute = false;
            mAudioDataListener = null;
            mMixedAudioDataListener = null;
            mRongAudioTrack = null;
            unregisterAudioRecordingCallback();

            if (audioDeviceModule != null) {
                audioDeviceModule.release();
            }

            if (preMicFile != null) {
                preMicFile.close();
                preMicFile = null;
            }
            storePreData = false;
        }
    }

    /**
     * 调整录音音量
     *
     * @param volume
     */
    public void adjustRecordingVolume(int volume) {
        this.recordingVolume = volume;
    }

    public int getRecodVolume() {
        return recordingVolume;
    }
    /**
     * 更新音频配置，可以针对当前采集状态修改
     *
     * @param config
     */
    @Deprecated
    public void updateAudioConfig(RCRTCAudioStreamConfig config, AudioTrack audioTrack) {
        this.audioConfig = (RCAudioStreamConfigImpl) config;
        // Comfort noise stays off in a music scenario, as refreshAudioConstraints sets it.
        createMediaConstraints(audioScenario != RCRTCParamsType.AudioScenario.DEFAULT);
        updateAudioConstraints(audioTrack);
    }
    /**
     * 修改音频MediaConstraints
     **/
    private void switchAudioConstraints(RCRTCParamsType.AudioScenario audioScenario, RCRTCSyncCallBack otherActions, AudioTrack audioTrack) {
        refreshAudioConstraints(audioScenario, otherActions);
        updateAudioConstraints(audioTrack);
    }

    /**
     * With a track that has a source, the track is disabled while the options change and then
     * enabled again, so it ends enabled even if it was disabled before; without one, the
     * constraints are posted to the engine as message 2062.
     */
    private void updateAudioConstraints(AudioTrack audioTrack) {
        AudioSource audioSource;
        if (audioTrack != null && (audioSource = audioTrack.getAudioSource()) != null) {
            audioTrack.setEnabled(false);
            Log.d(TAG, "updateAudioConfig: ：" + audioConstraints.toString());
            audioSource.updateOptions(audioConstraints);
            audioTrack.setEnabled(true);
        } else {
            RTCEngineImpl.getInstance().sendMessage(2062, audioConstraints);
        }
    }

    /**
     * The writer takes the format of the first frame after the flag is set, and is closed on the
     * first frame after the flag is cleared.
     */
    private void storePreData(ByteBuffer data, int sampleRate, int channels, int byteFormat) {
        if (!storePreData) {
            if (preMicFile != null) {
                preMicFile.close();
                preMicFile = null;
            }
            return;
        }
        if (preMicFile == null) {
            preMicFile = new PCMFileWriter("preMic", sampleRate, channels, byteFormat);
        }
        preMicFile.write(data);
    }

    /**
     * Posts the earphone state to the engine as message 2088.
     */
    private void setEarphoneOn(boolean status) {
        FinLog.d(TAG, "setEarphoneOn: " + status);
        RTCEngineImpl.getInstance().sendMessage(2088, status);
    }

    /**
     * 设置远端混音数据回调
     * @param listener
     */
    public void setRemoteAudioPCMBufferListener(IRCRTCAudioDataListener listener) {
        if (mRongAudioTrack != null) {
            mRongAudioTrack.setAudioDataListener(listener);
        }
    }

    /**
     * 控制是否静音所有远端音频
     *
     * @param mute true 为静音，false 为接收
     */
    public void muteAllRemoteAudio(boolean mute) {
        if (audioDeviceModule != null) {
            audioDeviceModule.setSpeakerMute(mute);
        }
    }

    /**
     * Rebuilds the input from the engine's current config with the stored callbacks and mute flag,
     * choosing OPENSLES or AUDIORECORD from the low-latency flag; does nothing when no module
     * exists.
     */
    public void resetAudioInput(){
        if(audioDeviceModule != null){
            CustomAudioDeviceModule.Builder builder = CustomAudioDeviceModule.builder(RTCEngineImpl.getInstance().getContext())
                    .setAudioManager(audioManager)
                    .setAudioSource(getRecordAudioSourceByModule())
                    .setSampleRate(RTCEngineImpl.getInstance().getRTCConfig().getAudioSampleRate())
                    .setUseStereoInput(RTCEngineImpl.getInstance().getRTCConfig().isStereo())
                    .setUseStereoOutput(RTCEngineImpl.getInstance().getRTCConfig().isStereo())
                    .setAudioRecordProxy(rongAudioRecord)
                    .setAudioTrackProxy(mRongAudioTrack)
                    .setPreListener(mPreListener)
                    .setMixerSourceEvents(mixerSourceEvents)
                    .setPostListener(mPostListener)
                    .setErrorListener(mErrorListener)
                    .setMute(isAudioMute);
            if(RTCEngineImpl.getInstance().getRTCConfig().isLowLatencyRecordingEnabled()){
                builder.setAudioInputType(EAudioInput.OPENSLES);
            }else {
                builder.setAudioInputType(EAudioInput.AUDIORECORD);
            }
            audioDeviceModule.changeAudioInput(builder);
            ReportUtil.libRes(ReportUtil.TAG.RESETAUDIOINPUT);
        }
    }

    public MediaConstraints getAudioConstraints() {
        Log.d(TAG, "getAudioConstraints: " + audioConstraints.toString());
        return audioConstraints;
    }

    /**
     * 音频MediaConstraints
     **/
    protected void createMediaConstraints(boolean disableComfortNoise) {
        audioConstraints = new MediaConstraints();
        FinLog.v(TAG, "audioConfig: highPassFilter: isOn = " + audioConfig.isHighPassFilters());
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, String.valueOf(audioConfig.isHighPassFilters())));

        FinLog.v(TAG, "audioConfig: echo cancel: mode " + audioConfig.getEchoCancel().name() + " filter " + audioConfig.isEchoFilter());
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, String.valueOf(audioConfig.getEchoCancel() == RCRTCParamsType.AECMode.AEC_MODE1)));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, String.valueOf(audioConfig.getEchoCancel() == RCRTCParamsType.AECMode.AEC_MODE2)));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, String.valueOf(audioConfig.isEchoFilter())));

        FinLog.v(TAG, "audioConfig: noise suppression: mode " + audioConfig.getNoiseSuppression().getValue() + " level " + audioConfig.getNoiseSuppressionLevel().getValue());
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_TYPING_DETECTION, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_RESIDUAL_ECHO_DETECTOR, "false"));

        // Any NS mode outside the four listed adds no noise-suppression keys at all.
        switch (audioConfig.getNoiseSuppression()) {
            case NS_MODE0:
                //关闭模式
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "false"));
                break;
            case NS_MODE1:
                //模式一
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "true"));
                break;
            case NS_MODE2:
                //模式二
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL,
                        String.valueOf(audioConfig.getNoiseSuppressionLevel().getValue())));
                break;
            case NS_MODE3:
                //模式三
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL,
                        String.valueOf(audioConfig.getNoiseSuppressionLevel().getValue())));
                break;
            default:
                break;
        }
        // "true" for the music scenarios and for updateAudioConfig outside DEFAULT, "false"
        // otherwise.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_DISABLE_COMFORT_NOISE, String.valueOf(disableComfortNoise)));
        FinLog.v(TAG, "audioConfig: agc: isOn " + audioConfig.isAGCControl());

        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, String.valueOf(audioConfig.isAGCControl())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_AGC, "false"));

        FinLog.v(TAG, "audioConfig: agc config: targetDBOV " + audioConfig.getAGCTargetdbov() + " compressionLevel " + audioConfig.getAgcCompression());
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AGC_TX_AGC_LIMITER, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AGC_TX_AGC_TARGET_DBOV, String.valueOf(audioConfig.getAGCTargetdbov())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AGC_TX_AGC_DIGITAL_COMPRESSION_GAIN, String.valueOf(audioConfig.getAgcCompression())));

        FinLog.v(TAG, "audioConfig: agc config: MIC PreAmplifier isOn " + audioConfig.isPreAmplifier() + " MIC level " + audioConfig.getPreAmplifierLevel());
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_PRE_AMPLIFIER, String.valueOf(audioConfig.isPreAmplifier())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_PRE_AMPLIFIER_LEVEL, String.valueOf(audioConfig.getPreAmplifierLevel())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_JITTER_BUFFER_FAST_ACCELERATE, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_JITTER_BUFFER_ENABLE_RTX_HANDLING, "true"));
        Log.d(TAG, "createMediaConstraints: " + audioConstraints.toString());
    }

    /**
     * Clears only the flag; the module's microphone mute set by muteAudio is left as it was.
     */
    public void resetData(){
        this.isAudioMute = false;
    }

    /**
     * Returns true only when not released and the module is a CustomAudioDeviceModule; e.g. with
     * OPENSLES active, enabling stores OPENSLES and switches to AUDIORECORD, and disabling
     * switches back to OPENSLES and clears the stored type.
     */
    public boolean enableRTCProbe(boolean enable) {
        FinLog.d(TAG, "[enableRTCProbe] ==> enable:" + enable);
        synchronized (releaseLock) {
            if (isReleased) {
                return false;
            }
            this.rtcProbeEnable = enable;
            if (rongAudioRecord != null) {
                rongAudioRecord.enableRTCProbe(enable);
            }
            if (mRongAudioTrack != null) {
                mRongAudioTrack.enableRTCProbe(enable);
            }
            if (audioDeviceModule instanceof CustomAudioDeviceModule) {
                CustomAudioDeviceModule deviceModule = (CustomAudioDeviceModule) audioDeviceModule;
                CustomAudioDeviceModule.Builder builder = deviceModule.getBuilder();
                if (enable) {
                    // When AUDIORECORD is already active nothing is stored, so a later disable
                    // leaves the input unchanged.
                    if (builder.getAudioInputType() != EAudioInput.AUDIORECORD) {
                        preAudioInputType = builder.getAudioInputType();
                        //rtc-probe模式下只能使用rongAudioRecord作为采集
                        builder.setAudioInputType(EAudioInput.AUDIORECORD);
                        deviceModule.changeAudioInput(builder);
                    }
                } else {
                    // Restores only when a type was stored and differs from the current one, so
                    // repeated disables do not rebuild the input.
                    if (preAudioInputType != null && preAudioInputType != builder.getAudioInputType()) {
                        builder.setAudioInputType(preAudioInputType);
                        deviceModule.changeAudioInput(builder);
                        preAudioInputType = null;
                    }
                }
                return true;
            } else {
                FinLog.e(TAG, "[enableRTCProbe] ==>  audioDeviceModule is not instanceof CustomAudioDeviceModule");
            }
        }
        return false;
    }
}
