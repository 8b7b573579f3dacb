package cn.rongcloud.rtc.base;

/**
 * One captured PCM frame handed to an audio data listener. The holder and its bytes are reused
 * for the next frame, so a listener copies what it keeps.
 */
public class RCRTCAudioFrame {
    /**
     * The setters do no checks; the sizes are whatever the capture side set.
     */
    private byte[] mBytes;
    private int mChannels;
    private int mSampleRate;
    private int mBytesPerSample;

    public byte[] getBytes() {
        return mBytes;
    }

    public void setBytes(byte[] bytes) {
        mBytes = bytes;
    }

    public int getChannels() {
        return mChannels;
    }

    public void setChannels(int channels) {
        mChannels = channels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public int getBytesPerSample() {
        return mBytesPerSample;
    }

    public void setBytesPerSample(int bytesPerSample) {
        mBytesPerSample = bytesPerSample;
    }
}
