// Stand-in for the native-backed microphone recorder: owns the Android AudioRecord and reopens it when the record source changes.
package cn.rongcloud.rtc.core;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;

import cn.rongcloud.rtc.core.audio.CustomAudioRecord;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.recordcallback.RecordCallBackManger;
import cn.rongcloud.rtc.utils.FinLog;

import java.nio.ByteBuffer;

public class RongAudioRecord implements CustomAudioRecord.AudioRecordProxy {

    private static final String TAG = "RongAudioRecord";
    private AudioRecord mRecord;
    private int mAudioSource;
    private int mSampleRate;
    private int mChannels;
    private int mAudioFormat;

    public RongAudioRecord(AudioManager audioManager, RecordCallBackManger recordCallBackManger) {
    }

    public synchronized boolean isRecording() {
        return mRecord != null;
    }

    /** Probe data replaces the microphone inside the listeners; the recorder keeps running. */
    public void enableRTCProbe(boolean enable) {
    }

    /** The source is chosen by the engine (getRecordAudioSource), which already knows the headset state. */
    public void setEarphoneState(boolean earphone) {
    }

    /** Reopens the recorder if the engine now wants another record source. */
    public synchronized void switchAudioSource() {
        int source = RTCEngineImpl.getInstance().getRecordAudioSource();
        if (mRecord != null && source != mAudioSource) {
            stopRecording();
            startRecording(source, mSampleRate, mChannels, mAudioFormat);
        }
    }

    @Override
    public synchronized boolean startRecording(int audioSource, int sampleRate, int channels, int audioFormat) {
        mAudioSource = audioSource;
        mSampleRate = sampleRate;
        mChannels = channels;
        mAudioFormat = audioFormat;
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int size = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat), sampleRate / 25 * channels * 2);
        try {
            AudioRecord record = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, size);
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                record.startRecording();
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    mRecord = record;
                    return true;
                }
            }
            record.release();
        } catch (RuntimeException e) {
            FinLog.e(TAG, "startRecording failed: " + e);
        }
        return false;
    }

    @Override
    public synchronized int read(ByteBuffer buffer, int sizeInBytes) {
        return mRecord == null ? -1 : mRecord.read(buffer, sizeInBytes);
    }

    @Override
    public synchronized void stopRecording() {
        if (mRecord != null) {
            mRecord.stop();
            mRecord.release();
            mRecord = null;
        }
    }
}
