package cn.rongcloud.rtc.utils;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;

import java.nio.ByteBuffer;

/**
 * PCM helpers. Samples are 16-bit little-endian. The ByteBuffer forms work on absolute indexes
 * 0..limit and leave the position alone.
 */
public final class AudioUtil {
    private static final String TAG = "AudioUtil";

    private AudioUtil() {
    }

    /**
     * Maps a 0..100 slider value onto a gain in percent over a 40 dB curve (100 stays 100, 50
     * gives 9, 0 gives 0). Values above 100 are a linear boost.
     */
    public static int linearToLog(int volume) {
        if (volume <= 0) {
            return 0;
        }
        if (volume >= 100) {
            return volume;
        }
        return (int) Math.round(100 * (Math.pow(10, volume / 50.0) - 1) / 99);
    }

    /** Scales every sample by vol percent, clipping to 16 bits. */
    public static void adjustVolumeAsShort(byte[] pcm, int vol) {
        if (pcm == null || vol == 100) {
            return;
        }
        // An odd trailing byte is left as it is. Values above 100 boost, with clipping.
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int sample = clip(((pcm[i] & 0xff) | (pcm[i + 1] << 8)) * vol / 100);
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
    }

    public static void adjustVolumeAsShort(ByteBuffer pcm, int vol) {
        if (pcm == null || vol == 100) {
            return;
        }
        for (int i = 0; i + 1 < pcm.limit(); i += 2) {
            int sample = clip(((pcm.get(i) & 0xff) | (pcm.get(i + 1) << 8)) * vol / 100);
            pcm.put(i, (byte) sample);
            pcm.put(i + 1, (byte) (sample >> 8));
        }
    }

    /** Adds the samples of src onto dst in place, clipping to 16 bits. */
    public static void mixAsShort(byte[] src, ByteBuffer dst) {
        if (src == null || dst == null) {
            return;
        }
        // Only the overlapping prefix is mixed. Indexes are absolute, from 0.
        int length = Math.min(src.length, dst.limit());
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = clip(((src[i] & 0xff) | (src[i + 1] << 8)) + ((dst.get(i) & 0xff) | (dst.get(i + 1) << 8)));
            dst.put(i, (byte) sample);
            dst.put(i + 1, (byte) (sample >> 8));
        }
    }

    /** A streaming AudioTrack that is already playing, or null if it cannot be created. */
    public static AudioTrack createAudioTrack(int sampleRate, int channelCount, int audioFormat, int streamType) {
        // Any channel count other than 2 is played as mono.
        int channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (bufferSize <= 0) {
            // 100 ms when the platform gives no minimum.
            bufferSize = sampleRate * channelCount * bytesPerSample(audioFormat) / 10;
        }
        AudioTrack track = null;
        try {
            track = new AudioTrack(streamType, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                // Releases the native resources of a track that failed to initialize.
                track.release();
                return null;
            }
            track.play();
            return track;
        } catch (RuntimeException e) {
            FinLog.e(TAG, "createAudioTrack failed: " + e.getMessage());
            if (track != null) {
                track.release();
            }
            return null;
        }
    }

    public static int bytesPerSample(int audioFormat) {
        if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
            return 1;
        }
        return audioFormat == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
    }

    /** The duration of a media file in milliseconds, 0 if it cannot be read. */
    public static long durationOfMediaFile(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A non-numeric value throws NumberFormatException, which is caught below and gives 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            FinLog.e(TAG, "durationOfMediaFile failed: " + e.getMessage());
            return 0;
        } finally {
            try {
                // Caught broadly so that a failing release never replaces the returned value.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int clip(int sample) {
        // Clamps to -32768..32767.
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sample));
    }
}
