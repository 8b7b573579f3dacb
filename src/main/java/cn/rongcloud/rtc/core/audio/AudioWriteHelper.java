/*
 * Feeds externally supplied PCM audio into the default microphone stream, either mixed with or
 * replacing the captured voice. write() pushes source bytes into an AudioBufferStream whose target
 * is the engine's sample rate and channel count, either directly or through a sound-effect chain
 * whose processed output comes back in operated(). onAudioBuffer() runs when the mic stream
 * registered in the constructor delivers a buffer: it pulls a matching number of frames, scales
 * them by the last volume and overwrites or mixes the mic buffer. The buffer stream, volume and
 * mode are shared between the writing thread and the mic callback. release() stops writes, frees
 * the buffer stream, effect chain and mixer, and unregisters the listener.
 */
package cn.rongcloud.rtc.core.audio;

import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;
import cn.rongcloud.rtc.plugin.soundEffect.IPreSoundEffectOperation;
import cn.rongcloud.rtc.plugin.soundEffect.ISounEffectOperation;
import cn.rongcloud.rtc.plugin.soundEffect.SoundEffectOperation;
import cn.rongcloud.rtc.utils.AudioBufferStream;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.common.RLog;

import java.nio.ByteBuffer;

public class AudioWriteHelper implements OnAudioBufferAvailableListener, IPreSoundEffectOperation {

    private AudioBufferStream mAudioBufferStream;
    private static final int MAX_VOL = 100;
    private static final int MIN_VOL = 0;
    /**
     * Volume from the most recent write(), clamped to 0..100 there and turned into a log-scale
     * gain in onAudioBuffer(); until the first write it stays at full volume.
     */
    private int mixingVolume = MAX_VOL;
    private RCRTCAudioMixer.Mode mode;
    /**
     * Set only by release(); write() checks it first so that data arriving after release does not
     * create a new buffer stream.
     */
    private volatile boolean isRelease = false;
    private SoundEffectOperation effectOperation;
    private FFmpegAudioMixer mAudioMixer;
    /**
     * True only when a voice beautifier plugin exists and the caller asked for effects; it decides
     * which path write() takes.
     */
    private boolean useEffect;

    /**
     * Without a default mic stream, onAudioBuffer() is never called and written data is never
     * played. With effects, this helper is linked as the chain's pre-operation, so processed audio
     * comes back through operated().
     */
    public AudioWriteHelper(boolean useEffect) {
        RCMicOutputStreamImpl stream =
                (RCMicOutputStreamImpl) RTCEngineImpl.getInstance().getDefaultAudioStream();
        if (null != stream) {
            stream.registerAudioBufferListener(this);
        }
        VoiceBeautifierPlugin voiceBeautifierPlugin
                = RTCEngineImpl.getInstance().getVoiceBeautyPlugin();
        if (voiceBeautifierPlugin != null && useEffect) {
            this.useEffect = true;
            ReportUtil.appStatus(ReportUtil.TAG.SOUND_EFFECT_INIT,
                                 "AudioWriteHelper", "");
            effectOperation = voiceBeautifierPlugin.createSoundEffect();
            effectOperation.linkPreOperation(this);
        } else {
            this.useEffect = false;
        }
    }

    public boolean isUseEffect() {
        return useEffect;
    }

    /**
     * 将 src 写入Stream
     *
     * @param src        原始数据
     * @param sampleRate 音频数据采样率
     * @param channelCnt 音频通道数
     * @param volume     [0-100]
     * @param mode       混音模式
     */
    public void write(
            byte[] src, int sampleRate, int channelCnt, int audioFormat, int volume, RCRTCAudioMixer.Mode mode) {
        if (isRelease) {
            return;
        }
        // For example, 150 becomes 100 and -5 becomes 0.
        this.mixingVolume = Math.max(MIN_VOL, Math.min(MAX_VOL, volume));
        // The mode is read on the next mic callback, so a change takes effect on the next buffer,
        // not on data already queued.
        this.mode = mode;
        if (effectOperation != null && useEffect) {
            // The chain is reinitialised whenever any of rate, channels or format differs from the
            // last call, so switching sources mid-stream is handled on the effect path.
            if (effectOperation.getChannel() != channelCnt || sampleRate != effectOperation.getSampleRate() || effectOperation.getAudioFormat() != audioFormat) {
                effectOperation.initParams(sampleRate, channelCnt, audioFormat);
                // operated() makes a new stream that converts from the chain's new format.
                mAudioBufferStream = null;
            }
            effectOperation.operate(src);
        } else {
            AudioBufferStream audioBufferStream = null;
            if (mAudioBufferStream == null) {
                // The direct-path stream is built lazily from the format of the first write and
                // then reused, so it keeps that source format for later writes.
                mAudioBufferStream = new AudioBufferStream(sampleRate, channelCnt, audioFormat,
                                                           RTCEngineImpl.getInstance().getAudioSampleRate(),
                                                           RTCEngineImpl.getInstance().isStereo() ? 2 : 1, 2);
            }
            // Reading the field once into a local keeps the null check and the write on the same
            // object even if release() nulls the field in between.
            audioBufferStream = mAudioBufferStream;
            if (null != audioBufferStream) {
                audioBufferStream.write(src);
            }
        }

    }

    @Override
    public void operated(ByteBuffer data, int len) {
        AudioBufferStream audioBufferStream = null;
        if (mAudioBufferStream == null) {
            mAudioBufferStream = new AudioBufferStream(effectOperation.getSampleRate(), effectOperation.getChannel(), effectOperation.getAudioFormat(),
                                                       RTCEngineImpl.getInstance().getAudioSampleRate(),
                                                       RTCEngineImpl.getInstance().isStereo() ? 2 : 1, 2);
        }
        audioBufferStream = mAudioBufferStream;
        if (null != audioBufferStream) {
            byte[] arr = new byte[len];
            data.get(arr, 0, len);
            audioBufferStream.write(arr);
        }
    }

    public void setRate(float rate) {
        if (effectOperation != null) {
            // Input is a percentage, so 100 gives 1.0 and 50 gives 0.5. Like setTempo and
            // setPitch, this does nothing when effects are off.
            float calRate = rate / 100;
            effectOperation.setRate(calRate);
        }
    }

    public void setTempo(float tempo) {
        if (effectOperation != null) {
            float calSpeed = tempo / 100;
            effectOperation.setTempo(calSpeed);
        }
    }

    public void setPitch(int pitch) {
        if (effectOperation != null) {
            // Passed straight through as semitones, with no scaling.
            effectOperation.setPitchSemiTones(pitch);
        }
    }

    /**
     * This helper only starts the chain and receives its output, so it keeps no next operation.
     */
    @Override
    public void addNext(ISounEffectOperation operation) {
        // do nothing
    }

    @Override
    public void onAudioBuffer(
            ByteBuffer byteBuffer,
            int sizeInBytes,
            int sampleRate,
            int channelCnt,
            int audioFormat) {
        // Until something has been written, the mic buffer passes through untouched.
        AudioBufferStream audioBufferStream = mAudioBufferStream;
        if (audioBufferStream == null) {
            return;
        }
        // The frame count assumes 16-bit samples. For example, a 1920-byte stereo buffer asks for
        // 1920 / (2 * 2) = 480 frames. A null result leaves the mic audio unchanged.
        final byte[] micData = audioBufferStream.read(sizeInBytes / (channelCnt * 2)); // 16bit
        if (micData == null) {
            return;
        }
        // The gain is applied in place to micData as 16-bit samples before mixing or replacing.
        int vol = AudioUtil.linearToLog(mixingVolume);
        AudioUtil.adjustVolumeAsShort(micData, vol);
        switch (mode) {
        case MIX:
            final int bgmChannelCnt = RTCEngineImpl.getInstance().isStereo() ? 2 : 1;
            // When the mic format differs from the engine's output format, the simple sample-wise
            // mixAsShort is used. The FFmpeg mixer is used only when both formats match.
            if (channelCnt != bgmChannelCnt
                    || sampleRate != RTCEngineImpl.getInstance().getAudioSampleRate()) {
                AudioUtil.mixAsShort(micData, byteBuffer);
            } else {
                // Locking on this keeps release() from un-initialising the mixer while a mix is
                // running.
                synchronized (this) {
                    // The mixer is created once, from the first matching callback's size and
                    // format. If init fails, it is freed, the error is reported and this buffer is
                    // left unmixed; the next callback tries again.
                    if (mAudioMixer == null) {
                        mAudioMixer = new FFmpegAudioMixer();
                        int ret =
                                mAudioMixer.init(sizeInBytes, sampleRate, channelCnt, audioFormat);
                        if (ret != 0) {
                            RLog.d(
                                    "AudioWriteHelper",
                                    "- onAudioBuffer: FFmpegAudioMixer init failed !");
                            mAudioMixer.unInit();
                            mAudioMixer = null;
                            // 创建失败报错
                            ReportUtil.libError(ReportUtil.TAG.FFMPEGAUDIOMIXINIT,
                                                "method|status",
                                                new Object[]{
                                                        "- AudioWriteHelper onAudioBuffer()",
                                                        "FmpegAudioMixer init failed !"
                                                });
                            return;
                        }
                        // 创建成功
                        ReportUtil.libStatus(
                                ReportUtil.TAG.FFMPEGAUDIOMIXINIT,
                                "method|status",
                                "- AudioWriteHelper onAudioBuffer()",
                                "FFmpegAudioMixer init success !");
                    }
                    try {
                        byte[] dst = mAudioMixer.mix(micData, byteBuffer);
                        // A null or empty mixer result falls back to mixAsShort, so the written
                        // audio is still heard.
                        if (dst != null && dst.length > 0) {
                            byteBuffer.clear();
                            byteBuffer.put(dst);
                        } else {
                            AudioUtil.mixAsShort(micData, byteBuffer);
                        }
                    } catch (IllegalStateException e) {
                        // On IllegalStateException the mic buffer keeps whatever state it had.
                        e.printStackTrace();
                    }
                }
            }
            break;
        case REPLACE:
            // 替换麦克风输入
            byteBuffer.clear();
            byteBuffer.put(micData);
            break;
        }
    }

    /**
     * The flag is set first so new writes stop. The stream field is then cleared so callbacks see
     * no data, and the mixer is freed under the same lock that onAudioBuffer() mixes under.
     */
    public void release() {
        isRelease = true;
        AudioBufferStream audioBufferStream = mAudioBufferStream;
        mAudioBufferStream = null;
        if (null != audioBufferStream) {
            audioBufferStream.release();
        }
        if (effectOperation != null) {
            ReportUtil.appStatus(ReportUtil.TAG.SOUND_EFFECT_RELEASE,
                                 "AudioWriteHelper", "");
            effectOperation.release();
            effectOperation = null;
        }
        synchronized (this) {
            if (mAudioMixer != null) {
                mAudioMixer.unInit();
                mAudioMixer = null;
                ReportUtil.libStatus(
                        ReportUtil.TAG.FFMPEGAUDIOMIXUNINIT,
                        "method|status",
                        "- AudioWriteHelper stop()",
                        "FFmpegAudioMixer unInit()");
            }
        }
        RCMicOutputStreamImpl stream =
                (RCMicOutputStreamImpl) RTCEngineImpl.getInstance().getDefaultAudioStream();
        if (null != stream) {
            stream.unregisterAudioBufferListener(this);
        }
    }

}
