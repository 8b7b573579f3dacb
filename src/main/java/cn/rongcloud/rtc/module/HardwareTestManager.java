/*
 * Runs a microphone-to-speaker loopback on its own thread. init stores the capture format, and
 * startEchoTest starts at most one worker. The worker's echo reads 10 ms PCM frames, queues them,
 * and plays the oldest once the queue holds the requested delay. The worker loops only while
 * mThread still points at it, so stopEchoTest ends it by clearing that field and then waits for
 * it. Both audio objects are released however the loop ends.
 */
package cn.rongcloud.rtc.module;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.FinLog;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.TimeUnit;

/**
 * Pre-call echo test (engine messages 2101 / 2102): records the microphone and plays each 10 ms
 * frame back through an AudioTrack the given number of seconds later, until stopEchoTest.
 */
public class HardwareTestManager {
    private static final String TAG = "HardwareTestManager";
    /**
     * Set by init and read by echo, so init must run before startEchoTest.
     */
    private int mAudioSource;
    private int mSampleRate;
    private boolean mStereo;
    private int mBytesPerSample;
    /**
     * Doubles as the run flag; volatile so the worker sees the cleared value at its next loop
     * check.
     */
    private volatile Thread mThread;

    public void init(int audioSource, int sampleRate, boolean stereo, int bytesPerSample) {
        mAudioSource = audioSource;
        mSampleRate = sampleRate;
        mStereo = stereo;
        mBytesPerSample = bytesPerSample;
    }

    public synchronized void startEchoTest(final int intervalSeconds) {
        // At most one worker: a start while one exists is ignored.
        if (mThread != null) {
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A negative interval is treated as zero, meaning no delay.
                echo(Math.max(0, intervalSeconds));
            }
        }, "EchoTest");
        mThread.start();
    }

    public void stopEchoTest() {
        Thread thread;
        synchronized (this) {
            thread = mThread;
            mThread = null;
        }
        // Joining the worker from itself would only stall for the whole timeout. Any other caller
        // waits up to 2 s for the worker to release the audio devices.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void unInit() {
        stopEchoTest();
    }

    private void echo(int delaySeconds) {
        int channels = mStereo ? 2 : 1;
        // Any bytesPerSample other than 1 is recorded as 16-bit PCM.
        int format = mBytesPerSample == 1 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        // Bytes in 10 ms: for example 48000 Hz stereo 16-bit gives 480 * 2 * 2 = 1920.
        int frameBytes = mSampleRate / 100 * channels * mBytesPerSample;
        int channelConfig = mStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        AudioRecord record = null;
        AudioTrack track = null;
        try {
            record = new AudioRecord(mAudioSource, mSampleRate, channelConfig, format,
                    Math.max(AudioRecord.getMinBufferSize(mSampleRate, channelConfig, format), frameBytes * 4));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                FinLog.e(TAG, "the microphone cannot be opened");
                return;
            }
            record.startRecording();
            track = AudioUtil.createAudioTrack(mSampleRate, channels, format, AudioManager.STREAM_VOICE_CALL);
            ByteBuffer buffer = ByteBuffer.allocateDirect(frameBytes);
            // One entry per 10 ms frame, so the queue's length is the delay.
            ArrayDeque<byte[]> delayed = new ArrayDeque<>();
            long next = System.nanoTime();
            while (mThread == Thread.currentThread()) {
                buffer.clear();
                int read = record.read(buffer, frameBytes);
                if (read > 0) {
                    byte[] frame = new byte[read];
                    buffer.position(0);
                    buffer.get(frame);
                    delayed.add(frame);
                    // With delaySeconds 2, output starts when frame 201 is queued, playing frame 1
                    // about 2 s after capture. With 0, each frame plays right after it is read.
                    if (delayed.size() > delaySeconds * 100 && track != null) {
                        byte[] out = delayed.poll();
                        track.write(out, 0, out.length);
                    }
                }
                // A real recorder blocks for each frame; this keeps the same pace where it does not.
                next += TimeUnit.MILLISECONDS.toNanos(10);
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } else if (wait < -TimeUnit.MILLISECONDS.toNanos(100)) {
                    next = System.nanoTime();
                }
            }
        } catch (InterruptedException | RuntimeException e) {
            FinLog.e(TAG, "echo test stopped: " + e);
        } finally {
            if (record != null) {
                record.release();
            }
            if (track != null) {
                track.release();
            }
        }
    }
}
