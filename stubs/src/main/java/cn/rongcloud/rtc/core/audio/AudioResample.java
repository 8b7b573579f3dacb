// Stand-in for the native resampler: converts 16-bit PCM between channel counts and sample rates (linear interpolation).
package cn.rongcloud.rtc.core.audio;

public class AudioResample {

    private final int mInRate;
    private final int mInChannels;
    private final int mOutRate;
    private final int mOutChannels;
    private boolean mDestroyed;

    /** Both formats are taken to be 16-bit PCM. */
    public AudioResample(int inSampleRate, int inChannels, int inAudioFormat,
                         int outSampleRate, int outChannels, int outAudioFormat) {
        mInRate = inSampleRate;
        mInChannels = inChannels;
        mOutRate = outSampleRate;
        mOutChannels = outChannels;
    }

    /** The converted PCM, or null when nothing is produced. */
    public byte[] resample(byte[] pcm) {
        if (mDestroyed || pcm == null || mInRate <= 0 || mOutRate <= 0 || mInChannels <= 0 || mOutChannels <= 0) {
            return null;
        }
        int inFrames = pcm.length / (2 * mInChannels);
        if (inFrames == 0) {
            return null;
        }
        if (mInRate == mOutRate && mInChannels == mOutChannels) {
            return pcm;
        }
        int outFrames = (int) ((long) inFrames * mOutRate / mInRate);
        byte[] out = new byte[outFrames * mOutChannels * 2];
        for (int f = 0; f < outFrames; f++) {
            double pos = (double) f * mInRate / mOutRate;
            int i0 = (int) pos;
            int i1 = Math.min(i0 + 1, inFrames - 1);
            for (int c = 0; c < mOutChannels; c++) {
                int v0 = sample(pcm, i0, c);
                int s = (int) Math.round(v0 + (sample(pcm, i1, c) - v0) * (pos - i0));
                int o = (f * mOutChannels + c) * 2;
                out[o] = (byte) s;
                out[o + 1] = (byte) (s >> 8);
            }
        }
        return out;
    }

    public void destroy() {
        mDestroyed = true;
    }

    /** Output channel c at input frame f: a mono output averages the input channels, otherwise the nearest channel. */
    private int sample(byte[] pcm, int frame, int c) {
        if (mOutChannels == 1 && mInChannels > 1) {
            int sum = 0;
            for (int k = 0; k < mInChannels; k++) {
                sum += read(pcm, frame * mInChannels + k);
            }
            return sum / mInChannels;
        }
        return read(pcm, frame * mInChannels + Math.min(c, mInChannels - 1));
    }

    private static int read(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xff) | (pcm[2 * index + 1] << 8));
    }
}
