/*
 * Mixes a decoded audio file into the microphone capture stream and can also play it locally.
 * startMix builds a MediaAudioDecoder whose PCM arrives in onPcm. That PCM either passes through a
 * sound effect operation, which hands its output back through operated, or goes straight into an
 * AudioBufferStream built with the decoder's format and the engine's target format. The mic stream
 * calls onAudioBuffer for each capture buffer; that method reads a matching chunk, applies the
 * dual-mono handling, writes it to the AudioTrack, scales it by the mixing volume, and mixes it
 * into or replaces the capture buffer. The decoder thread, the capture thread and API callers
 * share mState and the pipeline objects, and operationBlock guards setup, teardown, seeking and
 * the lazy FFmpeg mixer. A handler thread reports progress at a fixed interval until stop tears
 * everything down.
 */
package cn.rongcloud.rtc.core.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.AudioDualMonoMode;
import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.api.callback.RCRTCAudioMixingStateChangeListener;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.custom.MediaAudioDecoder;
import cn.rongcloud.rtc.custom.OnPcmAvailableListener;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.jni.audio.RCAudioChannelHandler;
import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;
import cn.rongcloud.rtc.plugin.soundEffect.IPreSoundEffectOperation;
import cn.rongcloud.rtc.plugin.soundEffect.ISounEffectOperation;
import cn.rongcloud.rtc.plugin.soundEffect.SoundEffectOperation;
import cn.rongcloud.rtc.utils.AudioBufferStream;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.common.RLog;

import java.nio.ByteBuffer;

/**
 * App 音频混音
 */
public class AudioMixer extends RCRTCAudioMixer implements OnAudioBufferAvailableListener, OnPcmAvailableListener, AudioMixerSourceEvents, IPreSoundEffectOperation {

    /**
     * Log tag used for RLog warnings and debug output.
     */
    private static final String TAG = "RongRTCAudioMixer";
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static AudioMixer sInstance;

    // 混音音量
    private static final int MAX_VOL = 100;
    /**
     * Both volume setters clamp into the range MIN_VOL to MAX_VOL, 0 to 100.
     */
    private static final int MIN_VOL = 0;
    // 混音状态
    private int mState = STATE_STOP;
    /**
     * Only startMix and resume set START. onAudioBuffer mixes only in this state.
     */
    private final static int STATE_START = 0;
    /**
     * While paused, onPcm keeps feeding the buffer stream, but onAudioBuffer stops reading from
     * it.
     */
    private final static int STATE_PAUSE = 1;
    /**
     * Initial state, and the state set by stop. Only STOP makes onPcm drop decoder output.
     */
    private final static int STATE_STOP = 2;
    // 音量
    private int mixingVolume = MAX_VOL;
    /**
     * Scales the local AudioTrack, while mixingVolume scales the data mixed into the mic stream.
     */
    private int playbackVolume = MAX_VOL;

    // 总时长
    private long totalDurationUs = 0L;
    // 当前时长
    private float currentPosition = 0;

    // 混音的模式
    private Mode mode;
    // 播放模式
    private boolean playback = false;

    /**
     * Read once into a local by startMix. Without it, startMix creates no AudioTrack and registers
     * no buffer listener, and start and startWrite return false.
     */
    private volatile RCMicOutputStreamImpl mDefaultAudioStream;

    /**
     * Created from the voice beautifier plugin on each startMix and released and nulled in stop.
     */
    private SoundEffectOperation effectOperation;
    /**
     * Lock for start, stop, seek, playback volume, listener, effect parameters and the lazy FFmpeg
     * mixer.
     */
    private final Object operationBlock =new Object();
    /**
     * Non-null while the progress thread runs; stop and setMixingProcessInterval quit its looper.
     */
    private Handler processHandler;
    /**
     * Progress callback period in milliseconds, limited to 200..2000 by setMixingProcessInterval.
     */
    private int processInterval=200;

    /**
     * Creates the shared instance on first call and returns the same one afterwards.
     */
    @Deprecated
    public static AudioMixer getInstance() {
        if (null == sInstance) {
            sInstance = new AudioMixer();
        }
        return sInstance;
    }

    /**
     * 设置默认的音频流实例
     *
     * @param defaultAudioStream 默认音频流
     */
    public void setDefaultAudioStream(RCMicOutputStreamImpl defaultAudioStream) {
        // Must be set before startMix for the mix to reach the capture path.
        this.mDefaultAudioStream = defaultAudioStream;
    }

    /**
     * Package-private, so outside callers obtain the instance through getInstance.
     */
    AudioMixer() {
    }
    // 音频解码器
    private MediaAudioDecoder mAudioDecoder;
    // 音频数据缓存
    private AudioBufferStream mAudioBufferStream;
    // 音频播放器
    private AudioTrack mAudioTrack;
    // 混音状态监听器
    private RCRTCAudioMixingStateChangeListener audioMixingStateChangeListener;

    /**
     * Copies the listener into a local first, so a concurrent setAudioMixingStateChangeListener
     * cannot null it between the check and the call.
     */
    protected void StateChange(MixingState state, MixingStateReason reason) {
        final RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
        if (null != listener) {
            listener.onStateChanged(state, reason);
        }
    }

    /**
     * Same local-copy pattern as StateChange.
     */
    protected void reportPlayingProgress(float progress) {
        final RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
        if (null != listener) {
            listener.onReportPlayingProgress(progress);
        }
    }

    /**
     * 开始混音
     *
     * @param path 音频文件路径
     * @return 是否成功启动混音
     */
    @Override
    public boolean startMix(String path, Mode mode, boolean playback, int loopCount) {
        // Both path checks run before taking the lock and report a parameter error.
        if (TextUtils.isEmpty(path)) {
            ReportUtil.libError(ReportUtil.TAG.STARTMIX, RTCErrorCode.RongRTCCodeParameterError, "desc", "- startMix() path is empty !");
            return false;
        }
        if (!RTCEngineImpl.getInstance().validateFilePath(path)) {
            ReportUtil.libError(ReportUtil.TAG.STARTMIX, RTCErrorCode.RongRTCCodeParameterError, "desc", "- path is invalid or not existed !");
            return false;
        }
        // The whole setup runs under the lock, so stop, seekTo and onAudioBuffer's mixer creation
        // cannot interleave with it.
        synchronized (operationBlock) {
            RCMicOutputStreamImpl defaultAudioStream = mDefaultAudioStream;
            ReportUtil.appTask(ReportUtil.TAG.STARTMIX, "path|mode|playback|loopCount|mixingVolume|playbackVolume", path, mode, playback, loopCount, mixingVolume, playbackVolume);
            // 释放之前的数据
            if (mState != STATE_STOP && defaultAudioStream != null) {
                // Restarting while a mix is active first tears the old pipeline down. The listener
                // receives STOPPED_BY_USER before the new PLAY.
                stop(false);
            }
            this.mode = mode;
            this.playback = playback;
            // A fresh decoder for every call. It is stored in mAudioDecoder only after it has
            // started successfully.
            MediaAudioDecoder audioDecoder = new MediaAudioDecoder();
            Context context = RTCEngineImpl.getInstance().getContext();
            if (context == null) {
                ReportUtil.appError(ReportUtil.TAG.STARTMIX, "context", "context is null");
                return false;
            }
            boolean isInit = audioDecoder.init(path, context);
            if (!isInit) {
                ReportUtil.appError(ReportUtil.TAG.STARTMIX, "init", "audioDecoder init failed");
                return false;
            }
            // 初始化播放器
            if (defaultAudioStream != null) {
                // The AudioTrack uses the engine's sample rate and channel count with 16-bit PCM,
                // the same format the buffer stream outputs, so onAudioBuffer can write chunks to
                // it directly.
                mAudioTrack = AudioUtil.createAudioTrack(RTCEngineImpl.getInstance().getAudioSampleRate(), (RTCEngineImpl.getInstance().isStereo() ? 2 : 1), AudioFormat.ENCODING_PCM_16BIT, AudioManager.STREAM_MUSIC);
            }

            // The already-initialized decoder is released before returning false.
            if (mAudioTrack == null) {
                ReportUtil.appError(ReportUtil.TAG.STARTMIX, "init", "failed to create audio track");
                audioDecoder.release();
                return false;
            }
            // The progress thread is started only if none is running; stop quits it.
            if(processHandler==null){
                startMixingProcessHandler();
            }
            // 播放器音量
            float volume = playbackVolume / (float) MAX_VOL * (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume());
            mAudioTrack.setStereoVolume(volume, volume);
            // Progress starts at zero. The duration feeds onPcm's fraction, getDurationMillis and
            // seekTo.
            currentPosition = 0;
            totalDurationUs = audioDecoder.getDurationUs();
            // Bridges the decoder thread, which writes, and the capture thread, which reads, in
            // the engine's rate and channel layout.
            mAudioBufferStream = new AudioBufferStream(audioDecoder.getSampleRate(), audioDecoder.getChannelCount(), audioDecoder.getAudioFormat(), RTCEngineImpl.getInstance().getAudioSampleRate(), RTCEngineImpl.getInstance().isStereo() ? 2 : 1, AudioFormat.ENCODING_PCM_16BIT);
            // The listener is set before start so that no early PCM callback is missed.
            audioDecoder.setPcmAvailableListener(this);
            audioDecoder.setRepeatCount(loopCount);
            audioDecoder.start();
            this.mAudioDecoder = audioDecoder;
            // 注册混音回调监听
            if (defaultAudioStream != null) {
                // From now on, the mic stream calls onAudioBuffer for every captured buffer.
                defaultAudioStream.registerAudioBufferListener(this);
            }
            VoiceBeautifierPlugin voiceBeautifierPlugin = RTCEngineImpl.getInstance().getVoiceBeautyPlugin();
            if(voiceBeautifierPlugin!=null){
                ReportUtil.appStatus(ReportUtil.TAG.SOUND_EFFECT_INIT, "AudioMixer", "");
                // Replaces any previous effect operation; stop has already released the old one.
                effectOperation = voiceBeautifierPlugin.createSoundEffect();
            }
            if (effectOperation != null) {
                // Links this object as the predecessor, so processed audio comes back through
                // operated.
                effectOperation.linkPreOperation(this);
                // 初始化音效参数
                effectOperation.initParams(audioDecoder.getSampleRate(), audioDecoder.getChannelCount(), audioDecoder.getAudioFormat());
            }
            // 设置混音状态
            mState = STATE_START;
            // mState was just set to START, so onAudioBuffer begins mixing. The listener gets both
            // the one-argument and the two-argument PLAY callbacks.
            RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
            ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.PLAY, MixingStateReason.STARTED_BY_USER);
            if (listener != null) {
                listener.onStateChanged(MixingState.PLAY);
                listener.onStateChanged(MixingState.PLAY, MixingStateReason.STARTED_BY_USER);
            }
            ReportUtil.appRes(ReportUtil.TAG.STARTMIX, "path", path);

            // init audio handler
            if (null == mAudioHandler) {
                // Created once and kept; only its native track handler is destroyed in stop.
                mAudioHandler = new RCAudioChannelHandler();
            }

            if (null != mAudioHandler) {
                // Because stop destroys the native handler, each new mix recreates it here.
                if (!mAudioHandler.isNativeAudioTrackInit()) {
                    mAudioHandler.createAudioTrackHandler();
                }
            }

            return true;
        }
    }

    /**
     * Only ensures an AudioWriteHelper exists for write(); it does not touch the file-mixing
     * pipeline.
     */
    @Override
    public boolean startWrite() {
        synchronized (operationBlock) {
            if (null == mDefaultAudioStream) {
                return false;
            }

            if (null == audioWriteHelper) {
                audioWriteHelper = new AudioWriteHelper(false);
            }

            return true;
        }
    }

    /**
     * Same effect as startWrite: fails without a default stream and otherwise creates the write
     * helper once.
     */
    @Override
    public boolean start() {
        synchronized (operationBlock) {
            if (null == mDefaultAudioStream) {
                return false;
            }

            if (null == audioWriteHelper) {
                audioWriteHelper = new AudioWriteHelper(false);
            }
            return true;
        }
    }

    /**
     * 启动混音过程消息处理机制，用于回调更新混音进度
     */
    private void startMixingProcessHandler() {
        // A new thread and looper on each call. The previous one must already be quit, as stop and
        // setMixingProcessInterval do.
        HandlerThread thread = new HandlerThread("AudioMixerProcess");
        thread.start();
        processHandler = new Handler(thread.getLooper());
        // A self-reposting runnable that reports getCurrentPosition every processInterval
        // milliseconds. Reposting ends once processHandler is null or the looper has quit.
        processHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
                if (listener != null) {
                    listener.onReportPlayingProgress(getCurrentPosition());
                }
                Handler handler = processHandler;
                if(handler!=null) {
                    handler.postDelayed(this, processInterval);
                }
            }
        }, processInterval);
    }

    @Override
    public void write(byte[] data, int sampleRate, int channelCount, int audioFormat, int volume, final Mode mode) {
        // Requires start or startWrite first; otherwise it only reports an error and drops the
        // data.
        if (null != audioWriteHelper && null != mDefaultAudioStream) {
            audioWriteHelper.write(data, sampleRate, channelCount, audioFormat, volume, mode);
        } else {
            ReportUtil.libError(ReportUtil.TAG.MIXWRITE, "reason", "audioWriteHelper or mDefaultAudioStream is null ,please call start");
        }
    }

    /**
     * Created by start or startWrite and released and nulled by stopWrite.
     */
    private volatile AudioWriteHelper audioWriteHelper;

    /**
     * 设置混音监听
     *
     * @param listener 混音监听
     */
    @Override
    public void setAudioMixingStateChangeListener(RCRTCAudioMixingStateChangeListener listener) {
        // Callers read the listener into a local before use, so swapping it here is visible on
        // their next read.
        synchronized (operationBlock){
            audioMixingStateChangeListener = listener;
        }
    }

    @Override
    public void onAudioBuffer(ByteBuffer byteBuffer, int sizeInBytes, int sampleRate, int channelCnt, int audioFormat) {
        // Paused or stopped mixes leave the capture buffer untouched.
        if (mState != STATE_START)
            return;


        AudioBufferStream audioBufferStream = mAudioBufferStream;
        if (audioBufferStream == null)
            return;
        // Requests a frame count that assumes 2-byte samples; for example, 1920 bytes of stereo
        // asks for 480 frames. A null result leaves the capture buffer unmixed for this round.
        byte[] data = audioBufferStream.read(sizeInBytes / (channelCnt * 2));
        if (data == null)
            return;

        // ktv mode set to native and init
        if (mKtvMode != AudioDualMonoMode.AUDIO_DUAL_MONO_STEREO) {
            if (null != mAudioHandler && mAudioHandler.isNativeAudioTrackInit()) {
                if (channelCnt == 2) {
                    data = mAudioHandler.handleKtvTrackMode(data, AudioDualMonoMode.getValue(mKtvMode));
                } else if (channelCnt == 1) {
                    String msg = "- onAudioBuffer channelCnt=1 ktv scene not support, please switch audio STEREO !";
                    RLog.w(TAG, msg);
                }
            }
        }

        // Local playback uses the unscaled chunk, so it follows playbackVolume, not mixingVolume.
        AudioTrack audioTrack = mAudioTrack;
        if (playback && audioTrack != null) {
            try {
                // The ByteBuffer overload with blocking mode requires API 21; older devices use
                // the byte-array write.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    audioTrack.write(ByteBuffer.wrap(data), data.length, AudioTrack.WRITE_BLOCKING);
                } else {
                    audioTrack.write(data, 0, data.length);
                }
            } catch (IllegalStateException e) {
            }
        }
        // Scales the chunk in place by a log-mapped mixingVolume before it reaches the capture
        // buffer.
        AudioUtil.adjustVolumeAsShort(data, AudioUtil.linearToLog(mixingVolume));
        switch (this.mode) {
            case MIX:
                // The FFmpeg mixer is used only when the capture buffer already has the engine's
                // channel count and rate; otherwise the simpler short mix below is used.
                final int channelCount = (RTCEngineImpl.getInstance().isStereo() ? 2 : 1);
                if ((channelCnt == channelCount) && (sampleRate == RTCEngineImpl.getInstance().getAudioSampleRate())) {
                    // The mixer is created lazily from the first matching buffer's size and
                    // format. It is released only in stop(), so it keeps the parameters of that
                    // first buffer until then. stop() releases it under the same lock.
                    synchronized (operationBlock) {
                        if (mAudioMixer == null) {
                            mAudioMixer = new FFmpegAudioMixer();
                            int ret = mAudioMixer.init(sizeInBytes, sampleRate, channelCnt, audioFormat);
                            if (ret != 0) {
                                RLog.d(TAG, "- onAudioBuffer: FFmpegAudioMixer init failed !");
                                if (null != mAudioMixer) {
                                    mAudioMixer.unInit();
                                    mAudioMixer = null;
                                }
                                ReportUtil.libError(ReportUtil.TAG.FFMPEGAUDIOMIXINIT, "method|status", "- AudioMixer onAudioBuffer()", "FFmpegAudioMixer init failed !");
                                return;
                            } else {
                                ReportUtil.libStatus(ReportUtil.TAG.FFMPEGAUDIOMIXINIT, "method|status", "- AudioMixer onAudioBuffer()", "FFmpegAudioMixer init success !");
                            }
                        }

                        try {
                            // An empty or null result falls back to mixAsShort. The break inside
                            // the synchronized block exits the switch.
                            byte[] target = mAudioMixer.mix(data, byteBuffer);
                            if (null == target || 0 >= target.length) {
                                AudioUtil.mixAsShort(data, byteBuffer);
                                break;
                            }
                            // Replaces the capture buffer contents with the FFmpeg output.
                            byteBuffer.clear();
                            byteBuffer.put(target);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                }
                // Used when the capture format differs from the engine format.
                AudioUtil.mixAsShort(data, byteBuffer);
                break;
            case REPLACE:
                // REPLACE discards the mic audio and sends only the file chunk.
                byteBuffer.clear();
                byteBuffer.put(data);
                break;

            default:
                break;
        }
    }

    /**
     * Intentionally empty, so this object never forwards audio onward.
     */
    @Override
    public void addNext(ISounEffectOperation next) {

    }

    // pre process
    @Override
    public void operated(ByteBuffer buffer, int dataLength) {
        AudioBufferStream audioBufferStream = mAudioBufferStream;
        byte[] data =new byte[dataLength];
        buffer.get(data,0,dataLength);
        if (audioBufferStream != null&&micSourceStarted)
            audioBufferStream.write(data);
    }

    /**
     * 解码器的 PCM 数据回调
     *
     * @param data PCM音频数据
     */
    @Override
    public void onPcm(byte[] data, long presentationTimeUs) {
        // A stopped mix drops late decoder callbacks.
        if (mState == STATE_STOP)
            return;
        // 时长未知时进度按 0 处理
        currentPosition = totalDurationUs > 0 ? (float) ((double) presentationTimeUs / (double) totalDurationUs) : 0;
        // With an effect, the data reaches the buffer stream later through operated instead of
        // directly.
        if (effectOperation != null)
            effectOperation.operate(data);
        else {
            AudioBufferStream audioBufferStream = mAudioBufferStream;
            if (audioBufferStream != null&&micSourceStarted)
                audioBufferStream.write(data);
        }
    }

    /**
     * 解码器流结束回调
     */
    @Override
    public void onPcmEnd() {
        // The decoder's end of all loops stops the mix as natural completion, not as a user stop.
        stop(true);
    }

    @Override
    public void onOneLoopEnd() {
        // Between loops the listener sees full progress, STOPPED with ONE_LOOP_COMPLETED, then
        // PLAY with START_NEW_LOOP, while mState stays START.
        synchronized (operationBlock){
            RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
            ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.STOPPED, MixingStateReason.ONE_LOOP_COMPLETED);
            ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.PLAY, MixingStateReason.START_NEW_LOOP);
            if (listener != null) {
                listener.onReportPlayingProgress(1);
                listener.onStateChanged(MixingState.STOPPED, MixingStateReason.ONE_LOOP_COMPLETED);
                listener.onStateChanged(MixingState.PLAY, MixingStateReason.START_NEW_LOOP);
            }
        }

    }

    /**
     * 设置混音是否进行播放
     */
    @Override
    public void setPlayback(boolean playback) {
        // Read on each onAudioBuffer call, so it takes effect from the next capture buffer.
        this.playback = playback;
    }

    /**
     * 设置混音的音量
     */
    @Override
    public void setMixingVolume(int vol) {
        // Clamped into 0..100; for example, 150 becomes 100 and -5 becomes 0. Both values are
        // reported.
        mixingVolume = Math.max(Math.min(vol, MAX_VOL), MIN_VOL);
        ReportUtil.appStatus(ReportUtil.TAG.SETMIXINGVOLUME, "volume|actual", vol, mixingVolume);
    }

    @Override
    public int getMixingVolume() {
        // Returns the clamped value, not the requested one.
        return mixingVolume;
    }


    /**
     * 设置 播放器的音量
     */
    @Override
    public void setPlaybackVolume(int vol) {
        synchronized (operationBlock) {
            // Clamped like the mixing volume and applied at once to the current AudioTrack if
            // there is one.
            playbackVolume = Math.max(Math.min(vol, MAX_VOL), MIN_VOL);
            ReportUtil.appStatus(ReportUtil.TAG.SETPLAYBACKVOLUME, "volume|actual", vol, playbackVolume);
            AudioTrack audioTrack = mAudioTrack;
            if (audioTrack != null) {
                float volume = playbackVolume / (float) MAX_VOL * (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume());
                audioTrack.setStereoVolume(volume, volume);
            }
        }
    }

    /**
     * 获取混音播放的音量
     */
    @Override
    public int getPlaybackVolume() {
        // The stored 0..100 value, not the AudioTrack gain.
        return playbackVolume;
    }

    /**
     * 获取音频文件的时长
     *
     * @return 时长，毫秒为单位
     */
    @Override
    public int getDurationMillis() {
        // Converts microseconds to milliseconds; for example, 185,000,000 us gives 185000. It
        // returns 0 after stop or before any mix.
        return (int) (totalDurationUs / 1000);
    }

    /**
     * 获取文件路径对应的音频文件时长
     */
    @Override
    public int getDurationMillis(String path) {
        // Queries the file directly and does not depend on the current mix.
        return (int) (AudioUtil.durationOfMediaFile(path));
    }
    /**
     * 当前进度 (来给应用侧获取进度，内部使用需要同步)
     */
    @Override
    public float getCurrentPosition() {
        // A fraction from 0 to 1 of the current file.
        return currentPosition;
    }

    /**
     * 将当前的播放进度移动到指定进度
     */
    @Override
    public void seekTo(float position) {
        synchronized (operationBlock) {
            ReportUtil.appTask(ReportUtil.TAG.SEEKTO, "position", position);
            // Converts the fraction to a timestamp; for example, 0.5 of 200,000,000 us seeks to
            // 100,000,000 us.
            long presentationTimeUs = (long) (totalDurationUs * position);
            if (mAudioDecoder != null) {
                mAudioDecoder.seekTo(presentationTimeUs);
                currentPosition = position;
                ReportUtil.appRes(ReportUtil.TAG.SEEKTO, "position", position);
            } else {
                ReportUtil.appError(ReportUtil.TAG.SEEKTO, "error", "audio decoder is null");
            }
            if (mAudioTrack != null) {
                // 清空播放器中已缓冲的数据
                mAudioTrack.pause();
                mAudioTrack.flush();
                mAudioTrack.play();
            }
        }
    }

    @Override
    public void stopWrite() {
        synchronized (operationBlock) {
            // Releases only the write helper; the file mix keeps running.
            if (null != audioWriteHelper) {
                audioWriteHelper.release();
                audioWriteHelper = null;
            }
        }
    }

    /**
     * 停止混音
     */
    @Override
    public void stop() {
        // The public stop is always treated as a user stop.
        ReportUtil.appStatus(ReportUtil.TAG.STOPMIX, "", "");
        stop(false);
    }

    /**
     * Tears the pipeline down in a fixed order under the lock and notifies the listener according
     * to mixEnd.
     */
    private void stop(boolean mixEnd) {
        synchronized (operationBlock){
            if (mState != STATE_STOP) {
                ReportUtil.libStatus(ReportUtil.TAG.STOPMIX, "mixEnd", mixEnd);
                // Destroys the native track handler, which startMix recreates.
                if (mAudioHandler != null) {
                    mAudioHandler.destroyAudioTrackHandler();
                }

                if (null != mAudioMixer) {
                    mAudioMixer.unInit();
                    mAudioMixer = null;
                    ReportUtil.libStatus(ReportUtil.TAG.FFMPEGAUDIOMIXUNINIT, "method|status", "- AudioMixer stop()", "FFmpegAudioMixer unInit()");
                }
                // Setting STOP early makes onAudioBuffer and onPcm return before the objects below
                // are released.
                mState = STATE_STOP;
                if (mDefaultAudioStream != null) {
                    mDefaultAudioStream.unregisterAudioBufferListener(AudioMixer.this);
                }
                // Decoder resources are released before the buffer stream it feeds.
                if (mAudioDecoder != null) {
                    mAudioDecoder.stop();
                    mAudioDecoder.release();
                }
                if (mAudioBufferStream != null) {
                    mAudioBufferStream.release();
                }


                if (effectOperation != null) {
                    ReportUtil.appStatus(ReportUtil.TAG.SOUND_EFFECT_RELEASE, "AudioMixer", "");
                    effectOperation.release();
                    effectOperation = null;
                }

                // The AudioTrack is paused before being released.
                if (mAudioTrack != null) {
                    mAudioTrack.pause();
                    mAudioTrack.release();
                }
                mAudioDecoder = null;
                mAudioBufferStream = null;
                mAudioTrack = null;
                totalDurationUs = 0L;
                currentPosition = 0;

                // Quitting the looper ends the progress thread; nulling the field stops the
                // runnable from reposting.
                if(processHandler!=null){
                    processHandler.getLooper().quit();
                    processHandler=null;
                }


                RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
                // A user stop sends STOPPED_BY_USER. Natural completion sends onMixEnd, full
                // progress and ALL_LOOPS_COMPLETED.
                if (!mixEnd) {
                    ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.STOPPED, MixingStateReason.STOPPED_BY_USER);
                    if (listener != null) {
                        listener.onStateChanged(MixingState.STOPPED);
                        listener.onStateChanged(MixingState.STOPPED, MixingStateReason.STOPPED_BY_USER);
                    }
                } else {
                    ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.STOPPED, MixingStateReason.ALL_LOOPS_COMPLETED);
                    if (listener != null) {
                        listener.onMixEnd();
                        listener.onReportPlayingProgress(1);
                        listener.onStateChanged(MixingState.STOPPED, MixingStateReason.ALL_LOOPS_COMPLETED);
                    }
                }
            } else {
                 // Stopping an already stopped mix only reports the state as an error.
                 ReportUtil.libError(ReportUtil.TAG.STOPMIX, "errorState", mState);
            }
        }

    }

    /**
     * 恢复混音
     */
    @Override
    public void resume() {
        // Only PAUSE can be resumed; calling it in START or STOP reports an error.
        synchronized (operationBlock) {
            ReportUtil.appTask(ReportUtil.TAG.RESUMEMIX, "", "");
            if (mState == STATE_PAUSE) {
                ReportUtil.appRes(ReportUtil.TAG.RESUMEMIX, "", "");
                mState = STATE_START;
                RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
                ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.PLAY, MixingStateReason.RESUMED_BY_USER);
                if (listener != null) {
                    listener.onStateChanged(MixingState.PLAY);
                    listener.onStateChanged(MixingState.PLAY, MixingStateReason.RESUMED_BY_USER);
                }
            } else {
                ReportUtil.appError(ReportUtil.TAG.RESUMEMIX, "errorState", mState);
            }
        }
    }

    /**
     * 暂停混音
     */
    @Override
    public void pause() {
        // Only START can be paused. The decoder and the local AudioTrack are not paused.
        synchronized (operationBlock){
            ReportUtil.appTask(ReportUtil.TAG.PAUSEMIX, "", "");
            if (mState == STATE_START) {
                ReportUtil.appRes(ReportUtil.TAG.PAUSEMIX, "", "");
                mState = STATE_PAUSE;
                RCRTCAudioMixingStateChangeListener listener = audioMixingStateChangeListener;
                ReportUtil.libStatus(ReportUtil.TAG.MIXINGSTATECHANGED, "to|reason", MixingState.PAUSED, MixingStateReason.PAUSED_BY_USER);
                if (listener != null) {
                    listener.onStateChanged(MixingState.PAUSED);
                    listener.onStateChanged(MixingState.PAUSED, MixingStateReason.PAUSED_BY_USER);
                }
            } else {
                ReportUtil.appError(ReportUtil.TAG.PAUSEMIX, "errorState", mState);
            }
        }

    }

    @Override
    public void setVolume(int volume) {
        // Applies the same value to both the local playback and the mix.
        this.setPlaybackVolume(volume);
        this.setMixingVolume(volume);
    }

    @Override
    public void setPitch(int pitch) {
        synchronized (operationBlock) {
            ReportUtil.appStatus(ReportUtil.TAG.SOUND_EFFECT_PITCH, "pitch", pitch);
            if (effectOperation != null) {
                // Limited to -12..12 semitones and passed only to the current effect operation.
                // The value is not stored, so the next startMix does not reuse it.
                pitch = pitch < -12 ? -12 : pitch;
                pitch = pitch > 12 ? 12 : pitch;
                effectOperation.setPitchSemiTones(pitch);
            }
        }
    }

    @Override
    public void setPlaybackSpeed(int speed) {
        synchronized (operationBlock) {
            ReportUtil.appStatus(ReportUtil.TAG.SOUND_EFFECT_TEMPO, "speed", speed);
            if (effectOperation != null) {
                // Limited to 50..400 percent and converted to a tempo factor; for example, 150
                // gives 1.5 and 30 becomes 50, giving 0.5.
                speed = speed < 50 ? 50 : speed;
                speed = speed > 400 ? 400 : speed;
                float calSpeed = speed / 100.0f;
                effectOperation.setTempo(calSpeed);
            }
        }
    }

    /**
     * Created lazily in onAudioBuffer from the first matching buffer and released in stop.
     */
    private FFmpegAudioMixer mAudioMixer;
    /**
     * Created in startMix and kept across mixes; it handles the non-stereo dual-mono modes.
     */
    private RCAudioChannelHandler mAudioHandler;
    /**
     * The stereo default skips all native channel handling in onAudioBuffer.
     */
    private AudioDualMonoMode mKtvMode = AudioDualMonoMode.AUDIO_DUAL_MONO_STEREO;


    @Override
    public void setAudioDualMonoMode(AudioDualMonoMode mode) {
        RLog.d(TAG, "- setAudioDualMonoMode:" + mode);
        ReportUtil.appStatus(ReportUtil.TAG.SETAUDIODUALMONOMODE, "status|mode", "- setAudioDualMonoMode", mode);
        // Read on each capture buffer, so the new mode applies immediately.
        mKtvMode = mode;
    }
    /**
     * Set by the mic source events; PCM reaches the buffer stream only while it is true.
     */
    private boolean micSourceStarted=false;
    @Override
    public void onSourceStarted() {
        micSourceStarted=true;
    }

    @Override
    public void onSourceStopped() {
        micSourceStarted=false;
    }

    /**
     * 设置混音过程状态处理时间间隔(最小200ms，最大2000ms,默认200ms)
     * @param interval 时间（ms）
     */
    public void setMixingProcessInterval(int interval){
        synchronized (operationBlock) {
            // Values outside 200..2000 are silently ignored.
            if (interval > 2000 || interval < 200) {
                return;
            }
            processInterval = interval;
            // If the progress thread is running, it is replaced by a new one; otherwise the value
            // is used when startMix next starts the thread.
            if (processHandler != null) {
                processHandler.getLooper().quit();
                startMixingProcessHandler();
            }
        }
    }
}
