// Stand-in for the native FFmpeg mixer: adds two 16-bit little-endian PCM buffers sample by sample, clipped.
package cn.rongcloud.rtc.core.audio;

import android.media.AudioFormat;

import java.nio.ByteBuffer;

public class FFmpegAudioMixer {

    private int mSizeInBytes;

    /** 0 on success; only 16-bit PCM is supported. */
    public int init(int sizeInBytes, int sampleRate, int channels, int audioFormat) {
        if (sizeInBytes <= 0 || sampleRate <= 0 || channels <= 0 || audioFormat != AudioFormat.ENCODING_PCM_16BIT) {
            return -1;
        }
        mSizeInBytes = sizeInBytes;
        return 0;
    }

    /** src mixed with the first init-size bytes of mic; mic is read without moving its position. */
    public byte[] mix(byte[] src, ByteBuffer mic) {
        if (mSizeInBytes == 0) {
            throw new IllegalStateException("FFmpegAudioMixer is not initialised");
        }
        int size = Math.min(mSizeInBytes, mic.capacity()) & ~1;
        byte[] out = new byte[size];
        for (int i = 0; i < size; i += 2) {
            int srcSample = i + 1 < src.length ? (short) ((src[i] & 0xff) | (src[i + 1] << 8)) : 0;
            int micSample = (short) ((mic.get(i) & 0xff) | (mic.get(i + 1) << 8));
            int s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, srcSample + micSample));
            out[i] = (byte) s;
            out[i + 1] = (byte) (s >> 8);
        }
        return out;
    }

    public void unInit() {
        mSizeInBytes = 0;
    }
}
