package cn.rongcloud.rtc.plugin.soundEffect;

import android.media.AudioFormat;

import java.nio.ByteBuffer;

/**
 * Pitch / tempo / rate processing made by VoiceBeautifierPlugin.createSoundEffect(). This base
 * keeps the parameters and passes PCM through unchanged; a plugin subclass does the processing.
 */
public class SoundEffectOperation implements ISounEffectOperation {

    private IPreSoundEffectOperation mPre;
    private int mSampleRate;
    private int mChannel;
    /**
     * Stays 16-bit until initParams sets another format.
     */
    private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    protected int mPitchSemiTones;
    protected float mTempo = 1f;
    protected float mRate = 1f;

    /**
     * Links both ways: this keeps the head and registers itself as the head's next link.
     */
    public void linkPreOperation(IPreSoundEffectOperation pre) {
        mPre = pre;
        pre.addNext(this);
    }

    public void initParams(int sampleRate, int channels, int audioFormat) {
        mSampleRate = sampleRate;
        mChannel = channels;
        mAudioFormat = audioFormat;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getChannel() {
        return mChannel;
    }

    public int getAudioFormat() {
        return mAudioFormat;
    }

    /** The result comes back through the linked head's operated(). */
    @Override
    public void operate(byte[] pcm) {
        // Read once so that a release() between the check and the call cannot leave it null.
        IPreSoundEffectOperation pre = mPre;
        if (pre != null && pcm != null) {
            pre.operated(ByteBuffer.wrap(pcm), pcm.length);
        }
    }

    public void release() {
        // After this, operate drops its input. The head still keeps this link.
        mPre = null;
    }

    public void setPitchSemiTones(int semiTones) {
        // Pitch, tempo and rate are only stored here; this base passes PCM through unchanged.
        mPitchSemiTones = semiTones;
    }

    public void setTempo(float factor) {
        mTempo = factor;
    }

    public void setRate(float factor) {
        mRate = factor;
    }
}
