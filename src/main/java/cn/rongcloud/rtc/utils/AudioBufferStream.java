/*
 * Sits between a PCM producer and a consumer that pulls fixed frame counts. write() converts a
 * whole chunk through convert() and sample(), then copies it into a circular byte ring, blocking
 * while the ring is full. read() hands out only complete requests and wakes writers. release()
 * empties the ring so blocked writers return.
 */
package cn.rongcloud.rtc.utils;

import android.media.AudioFormat;

/**
 * A thread-safe PCM FIFO that converts what is written (any rate, channel count, 8/16-bit or
 * float) to 16-bit PCM at the output rate and channel count. Output is always 16-bit. It holds
 * 100 ms of output; writers wait for room (or for release()), so a reader that stops, such as a
 * paused mix, holds its writers back and nothing is dropped.
 */
public class AudioBufferStream {
    private final int mInSampleRate;
    private final int mInChannels;
    private final int mInFormat;
    private final int mOutSampleRate;
    private final int mOutChannels;
    private final byte[] mRing;
    private int mHead;
    private int mSize;
    private boolean mReleased;
    // Linear resampling state: the last converted input frame and the next output position,
    // in input frames, relative to that frame.
    private final int[] mLastFrame;
    /**
     * Starts at 1 so the first output frame falls on the first new input frame, not on the zeroed
     * slot 0.
     */
    private double mPosition = 1;

    public AudioBufferStream(int inSampleRate, int inChannels, int inAudioFormat,
                             int outSampleRate, int outChannels, int outAudioFormat) {
        mInSampleRate = inSampleRate;
        mInChannels = Math.max(1, inChannels);
        mInFormat = inAudioFormat;
        mOutSampleRate = outSampleRate;
        mOutChannels = Math.max(1, outChannels);
        mLastFrame = new int[mOutChannels];
        // 48000 Hz stereo gives 4800 * 2 * 2 = 19200 bytes.
        mRing = new byte[Math.max(outSampleRate, 8000) / 10 * mOutChannels * 2];
    }

    public synchronized void write(byte[] pcm) {
        if (pcm == null || mReleased) {
            return;
        }
        // The resampling state advances here even if the copy below is cut short.
        byte[] out = convert(pcm);
        for (int offset = 0; offset < out.length; ) {
            while (!mReleased && mSize == mRing.length) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and drops the unwritten rest.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            if (mReleased) {
                return;
            }
            int tail = (mHead + mSize) % mRing.length;
            // Limited by what is left, the free space and the run up to the array end; a wrap
            // finishes on the next pass.
            int length = Math.min(out.length - offset, Math.min(mRing.length - mSize, mRing.length - tail));
            System.arraycopy(out, offset, mRing, tail, length);
            mSize += length;
            offset += length;
        }
    }

    /** frames output frames (frames * outChannels * 2 bytes), or null while fewer are queued. */
    public synchronized byte[] read(int frames) {
        int length = frames * mOutChannels * 2;
        if (mReleased || length <= 0 || mSize < length) {
            return null;
        }
        byte[] data = new byte[length];
        // Copies up to the array end, then the wrapped rest from index 0, which is empty when
        // nothing wraps.
        int first = Math.min(length, mRing.length - mHead);
        System.arraycopy(mRing, mHead, data, 0, first);
        System.arraycopy(mRing, 0, data, first, length - first);
        mHead = (mHead + length) % mRing.length;
        mSize -= length;
        notifyAll();
        return data;
    }

    public synchronized void release() {
        mReleased = true;
        // Emptying the ring and waking writers lets blocked writers see mReleased and return.
        mSize = 0;
        notifyAll();
    }

    // Decodes, remixes the channels, then resamples linearly.
    private byte[] convert(byte[] pcm) {
        int bytesPerSample = AudioUtil.bytesPerSample(mInFormat);
        int frames = pcm.length / (bytesPerSample * mInChannels);
        // Slot 0 carries the previous chunk's last frame so interpolation bridges chunks; a
        // trailing partial input frame is ignored.
        int[] in = new int[(frames + 1) * mOutChannels];
        System.arraycopy(mLastFrame, 0, in, 0, mOutChannels);
        int[] frame = new int[mInChannels];
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < mInChannels; c++) {
                frame[c] = sample(pcm, (f * mInChannels + c) * bytesPerSample);
                sum += frame[c];
            }
            for (int c = 0; c < mOutChannels; c++) {
                // Mono output averages the input channels; otherwise output channel c copies input
                // channel c, repeating the last input channel when there are more outputs, so mono
                // input is duplicated.
                in[(f + 1) * mOutChannels + c] = mOutChannels == 1 ? sum / mInChannels : frame[Math.min(c, mInChannels - 1)];
            }
        }
        double step = mOutSampleRate > 0 && mInSampleRate > 0 ? (double) mInSampleRate / mOutSampleRate : 1;
        // At 48 kHz to 16 kHz the step is 3, so 480 frames from position 1 give ceil(479 / 3) =
        // 160 frames at 1, 4, ..., 478.
        int outFrames = frames <= 0 ? 0 : (int) Math.max(0, Math.ceil((frames - mPosition) / step));
        byte[] out = new byte[outFrames * mOutChannels * 2];
        int index = 0;
        for (int f = 0; f < outFrames; f++, mPosition += step) {
            int base = (int) mPosition;
            double weight = mPosition - base;
            for (int c = 0; c < mOutChannels; c++) {
                int a = in[base * mOutChannels + c];
                int b = base < frames ? in[(base + 1) * mOutChannels + c] : a;
                int value = (int) Math.round(a + (b - a) * weight);
                out[index++] = (byte) value;
                out[index++] = (byte) (value >> 8);
            }
        }
        if (frames > 0) {
            // Rebases the position: 481 minus 480 leaves 1 for the next chunk.
            System.arraycopy(in, frames * mOutChannels, mLastFrame, 0, mOutChannels);
            mPosition -= frames;
        }
        return out;
    }

    private int sample(byte[] pcm, int offset) {
        if (mInFormat == AudioFormat.ENCODING_PCM_8BIT) {
            // 255 gives 32512 and 0 gives -32768.
            return ((pcm[offset] & 0xff) - 128) << 8;
        }
        if (mInFormat == AudioFormat.ENCODING_PCM_FLOAT) {
            int bits = (pcm[offset] & 0xff) | (pcm[offset + 1] & 0xff) << 8 | (pcm[offset + 2] & 0xff) << 16 | pcm[offset + 3] << 24;
            float value = Float.intBitsToFloat(bits);
            // Float is scaled by 32767 and clamped.
            return (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value * Short.MAX_VALUE));
        }
        // Other formats are read as signed 16-bit little-endian.
        return (pcm[offset] & 0xff) | (pcm[offset + 1] << 8);
    }
}
