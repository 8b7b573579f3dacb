package cn.rongcloud.rtc.module;

/**
 * Pre-call hardware test: records the microphone and plays it back after an interval (echo test).
 * Engine messages 2101 / 2102 reach startEchoTest / stopEchoTest; the device side is later work.
 */
public class HardwareTestManager {

    private int mAudioSource;
    private int mSampleRate;
    private boolean mStereo;
    private int mBytesPerSample;
    private int mIntervalSeconds;
    private boolean mTesting;

    public void init(int audioSource, int sampleRate, boolean stereo, int bytesPerSample) {
        mAudioSource = audioSource;
        mSampleRate = sampleRate;
        mStereo = stereo;
        mBytesPerSample = bytesPerSample;
    }

    public void startEchoTest(int intervalSeconds) {
        mIntervalSeconds = intervalSeconds;
        mTesting = true;
    }

    public void stopEchoTest() {
        mTesting = false;
    }

    public void unInit() {
        mTesting = false;
    }
}
