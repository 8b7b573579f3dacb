/*
 * Turns an audio file into PCM chunks and delivers them to a listener from a background thread at
 * about real-time speed. init picks the source: an audio track through MediaExtractor and
 * MediaCodec, or else a RIFF/WAVE file read by hand; both fill the same rate, channel, format and
 * duration fields. start runs decode, which pulls chunks through next, sleeps until each chunk's
 * scheduled time and applies seeks and loop restarts through rewind. next, rewind and release
 * share the source objects under the object's lock, and stop ends the loop by clearing mThread.
 */
package cn.rongcloud.rtc.custom;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.FinLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

/**
 * Decodes an audio file to PCM on its own thread and hands it to the listener at playback pace
 * (a little ahead of the clock), repeating loops. Files are decoded with MediaExtractor and
 * MediaCodec; a WAV file the platform cannot extract is read directly.
 */
public class MediaAudioDecoder {

    private static final String TAG = "MediaAudioDecoder";
    /**
     * Each chunk goes out 100 ms before its presentation time on the wall clock, and delivery
     * counts as late only beyond this margin.
     */
    private static final long LEAD_US = 100000;

    private MediaExtractor mExtractor;
    private MediaCodec mCodec;
    private boolean mInputDone;
    private boolean mOutputDone;
    private RandomAccessFile mWav;
    private long mDataStart;
    private long mDataEnd;
    private long mDurationUs;
    private int mSampleRate;
    private int mChannelCount;
    private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private long mPts;
    private volatile OnPcmAvailableListener mListener;
    private int mRepeatCount = 1;
    private volatile long mSeekUs = -1;
    /**
     * The decode loop runs only while this still points at its own thread, so clearing it stops
     * the loop.
     */
    private volatile Thread mThread;

    public boolean init(String path, Context context) {
        try {
            // The WAV reader runs only when the extractor finds no audio track; any exception is
            // logged and ends in release, which also frees a half-built codec, extractor or open
            // file.
            if (initExtractor(path) || initWav(path)) {
                return true;
            }
            FinLog.e(TAG, "init: unsupported audio file " + path);
        } catch (IOException | RuntimeException e) {
            FinLog.e(TAG, "init: " + path + " " + e);
        }
        release();
        return false;
    }

    private boolean initExtractor(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        mExtractor = extractor;
        extractor.setDataSource(path);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Only the first audio track is used; its format gives rate, channels and duration,
            // with duration 0 when the key is absent.
            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                mChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                mDurationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
                mCodec = MediaCodec.createDecoderByType(mime);
                mCodec.configure(format, null, null, 0);
                mCodec.start();
                MediaFormat out = mCodec.getOutputFormat();
                if (out.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                    mAudioFormat = out.getInteger(MediaFormat.KEY_PCM_ENCODING);
                }
                return true;
            }
        }
        extractor.release();
        mExtractor = null;
        return false;
    }

    /** RIFF/WAVE with PCM (8/16-bit) or float samples. */
    private boolean initWav(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        mWav = file;
        byte[] head = new byte[12];
        file.readFully(head);
        if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
            return false;
        }
        byte[] chunk = new byte[8];
        int bits = 0;
        // Walks chunks made of an 8-byte header, a four-letter id and a little-endian unsigned
        // 32-bit size; a file ending inside a header stops the walk and init fails.
        while (file.read(chunk) == 8) {
            ByteBuffer header = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
            String id = new String(chunk, 0, 4, "US-ASCII");
            long size = header.getInt(4) & 0xffffffffL;
            if ("fmt ".equals(id)) {
                byte[] fmt = new byte[(int) size];
                file.readFully(fmt);
                ByteBuffer fmtBuffer = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                boolean isFloat = fmtBuffer.getShort(0) == 3;
                mChannelCount = fmtBuffer.getShort(2);
                mSampleRate = fmtBuffer.getInt(4);
                bits = fmtBuffer.getShort(14);
                mAudioFormat = isFloat ? AudioFormat.ENCODING_PCM_FLOAT
                        : bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            } else if ("data".equals(id) && bits != 0) {
                mDataStart = file.getFilePointer();
                mDataEnd = Math.min(file.length(), mDataStart + size);
                mDurationUs = (mDataEnd - mDataStart) / frameBytes() * 1000000L / mSampleRate;
                return mChannelCount > 0 && mSampleRate > 0;
            } else {
                // Other chunks are skipped together with the pad byte RIFF adds after an odd size,
                // so size 7 moves 8 bytes.
                file.seek(file.getFilePointer() + size + (size & 1));
            }
        }
        return false;
    }

    public long getDurationUs() {
        return mDurationUs;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getChannelCount() {
        return mChannelCount;
    }

    public int getAudioFormat() {
        return mAudioFormat;
    }

    public void setPcmAvailableListener(OnPcmAvailableListener listener) {
        mListener = listener;
    }

    /** How many times the file plays; a negative count loops until stopped. */
    public void setRepeatCount(int loops) {
        mRepeatCount = loops;
    }

    /**
     * Starts at most one thread; a start after stop resumes from the current read position, since
     * decode does not rewind on entry.
     */
    public synchronized void start() {
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    decode();
                }
            }, "MediaAudioDecoder");
            mThread.start();
        }
    }

    /** Waits for the decoding thread unless called from it (a listener stopping the decoder). */
    public void stop() {
        Thread thread;
        synchronized (this) {
            thread = mThread;
            mThread = null;
        }
        // The interrupt wakes the sleep in waitUntil and the join is bounded at 2 seconds; a
        // thread joining itself would only wait out that timeout.
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Synchronized with next and rewind, so sources are not freed mid-read; with listener and
     * sources gone, the running loop gets null data and returns without callbacks.
     */
    public synchronized void release() {
        mListener = null;
        try {
            if (mCodec != null) {
                mCodec.release();
            }
            if (mExtractor != null) {
                mExtractor.release();
            }
            if (mWav != null) {
                mWav.close();
            }
        } catch (IOException | RuntimeException e) {
            FinLog.e(TAG, "release: " + e);
        }
        mCodec = null;
        mExtractor = null;
        mWav = null;
    }

    public void seekTo(long presentationTimeUs) {
        // Negative times clamp to 0; for a WAV file a time past the end leaves no data, so the
        // loop treats it as the end of a pass.
        mSeekUs = Math.max(0, presentationTimeUs);
    }

    private void decode() {
        int played = 0;
        long baseUs = 0;
        // startNs is the wall time at which position baseUs was current; each chunk's deadline is
        // measured from this pair.
        long startNs = System.nanoTime();
        long endUs = 0;
        try {
            while (mThread == Thread.currentThread()) {
                long seekUs = mSeekUs;
                if (seekUs >= 0) {
                    mSeekUs = -1;
                    rewind(seekUs);
                    baseUs = seekUs;
                    startNs = System.nanoTime();
                }
                byte[] pcm = next();
                OnPcmAvailableListener listener = mListener;
                if (pcm == null) {
                    played++;
                    // The end is told once the listener has had time to play the last data.
                    waitUntil(startNs + TimeUnit.MICROSECONDS.toNanos(endUs - baseUs));
                    listener = mListener;
                    if (listener == null || mThread != Thread.currentThread()) {
                        return;
                    }
                    // played counts finished passes: a count of 3 gives onOneLoopEnd twice and
                    // onPcmEnd after the third, and 0 plays once, like 1.
                    if (mRepeatCount >= 0 && played >= Math.max(1, mRepeatCount)) {
                        listener.onPcmEnd();
                        return;
                    }
                    listener.onOneLoopEnd();
                    rewind(0);
                    baseUs = 0;
                    endUs = 0;
                    startNs = System.nanoTime();
                    continue;
                }
                // An empty array means the codec had no output yet; the loop retries at once, as
                // the dequeue calls already waited up to 10 ms each.
                if (pcm.length == 0) {
                    continue;
                }
                // After a seek to 5 s, the chunk at 5.3 s is sent 200 ms after the seek.
                waitUntil(startNs + TimeUnit.MICROSECONDS.toNanos(mPts - baseUs - LEAD_US));
                // endUs marks when this chunk's audio ends, so the end-of-data wait lasts until
                // the last chunk has played.
                endUs = mPts + pcm.length / frameBytes() * 1000000L / mSampleRate;
                if (listener != null && mThread == Thread.currentThread()) {
                    listener.onPcm(pcm, mPts);
                }
                // A listener that held the data back (a paused mix) stops the clock for as long.
                long late = System.nanoTime() - startNs - TimeUnit.MICROSECONDS.toNanos(mPts - baseUs - LEAD_US);
                // If delivery ends 300 ms after its deadline, startNs moves 300 ms later, so the
                // following chunks keep their spacing instead of going out in a burst.
                if (late > TimeUnit.MICROSECONDS.toNanos(LEAD_US)) {
                    startNs += late;
                }
            }
        } catch (InterruptedException e) {
            FinLog.d(TAG, "decoding stopped");
        } catch (IOException | RuntimeException e) {
            FinLog.e(TAG, "decode failed: " + e);
        }
    }

    private static void waitUntil(long nanoTime) throws InterruptedException {
        long wait = nanoTime - System.nanoTime();
        if (wait > 0) {
            TimeUnit.NANOSECONDS.sleep(wait);
        }
    }

    private int frameBytes() {
        // At least 1, so the divisions by frame size never divide by zero; with 2-byte samples,
        // stereo gives 4.
        return Math.max(1, mChannelCount * AudioUtil.bytesPerSample(mAudioFormat));
    }

    private synchronized void rewind(long us) throws IOException {
        if (mWav != null) {
            // Converts time to a whole-frame byte offset clamped to the data end: 1.5 s at 48000
            // Hz is frame 72000, 288000 bytes in with 4-byte frames.
            long frame = us * mSampleRate / 1000000L;
            mWav.seek(Math.min(mDataEnd, mDataStart + frame * frameBytes()));
        } else if (mExtractor != null) {
            // The extractor lands on the closest sync sample, the flush drops buffers from the old
            // position, and the cleared flags let feeding and draining resume.
            mExtractor.seekTo(us, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            mCodec.flush();
            mInputDone = false;
            mOutputDone = false;
        }
    }

    /** The next PCM chunk (its time in mPts), an empty array when the codec has none yet, null at the end. */
    private synchronized byte[] next() throws IOException {
        if (mWav != null) {
            long position = mWav.getFilePointer();
            // WAV chunks hold sampleRate / 50 frames, i.e. 20 ms: 960 frames, or 3840 bytes at
            // 48000 Hz stereo 16-bit; the last chunk may be shorter.
            int size = (int) Math.min(mDataEnd - position, mSampleRate / 50 * frameBytes());
            if (size <= 0) {
                return null;
            }
            byte[] pcm = new byte[size];
            mWav.readFully(pcm);
            mPts = (position - mDataStart) / frameBytes() * 1000000L / mSampleRate;
            return pcm;
        }
        if (mCodec == null || mOutputDone) {
            return null;
        }
        // Feeds at most one sample per call; once readSampleData returns a negative size, an empty
        // buffer with the end-of-stream flag is queued and feeding stops.
        if (!mInputDone) {
            int in = mCodec.dequeueInputBuffer(10000);
            if (in >= 0) {
                int size = mExtractor.readSampleData(mCodec.getInputBuffer(in), 0);
                mInputDone = size < 0;
                mCodec.queueInputBuffer(in, 0, Math.max(size, 0), Math.max(mExtractor.getSampleTime(), 0),
                        mInputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                mExtractor.advance();
            }
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int out = mCodec.dequeueOutputBuffer(info, 10000);
        // A negative index (no buffer within 10 ms, or a format or buffer change) yields an empty
        // array rather than the end.
        if (out < 0) {
            return new byte[0];
        }
        byte[] pcm = new byte[info.size];
        ByteBuffer buffer = mCodec.getOutputBuffer(out);
        buffer.position(info.offset);
        buffer.get(pcm);
        mCodec.releaseOutputBuffer(out, false);
        mPts = info.presentationTimeUs;
        mOutputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // An end-of-stream buffer that has data is still returned; the next call then returns null
        // because mOutputDone is set.
        return mOutputDone && pcm.length == 0 ? null : pcm;
    }
}
