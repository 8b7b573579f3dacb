package cn.rongcloud.rtc.center.stream;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;

import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.core.audio.AudioMixer;
import cn.rongcloud.rtc.utils.FinLog;

import java.nio.ByteBuffer;

/**
 * A video stream read from a local media file. Once published, a thread decodes the file's first video track
 * (MediaExtractor + MediaCodec, YUV 4:2:0 output) into NV21 frames paced by their timestamps, to the end of the
 * file. The file's audio goes through the audio mixer into the microphone stream: it replaces the microphone
 * (replace) or is mixed in, and is played locally if playback is set.
 */
public class RCFileVideoOutStreamImpl extends RCVideoOutStreamImpl implements RCRTCFileVideoOutputStream {
    private static final String TAG = "RCFileVideoOutStreamImpl";
    protected final Context mContext;
    protected final String mPath;
    protected final boolean mReplace;
    protected final boolean mPlayback;
    protected final RCRTCConfigImpl mConfig;
    protected final RCMicOutputStreamImpl mMicStream;
    /**
     * Set from start until stop, under the object lock.
     */
    private Thread mDecodeThread;
    /**
     * Volatile: stop clears it on the caller's thread, and the decode loop reads it.
     */
    private volatile boolean mDecoding;

    public RCFileVideoOutStreamImpl(Context context, String path, boolean replace, boolean playback, String tag,
                                    String userId, RCRTCConfigImpl config, RCMicOutputStreamImpl micStream) {
        super(tag, userId);
        mContext = context;
        mPath = path;
        mReplace = replace;
        mPlayback = playback;
        mConfig = config;
        mMicStream = micStream;
    }

    @Override
    public synchronized void start() {
        // The base stream starts even when decoding already runs; a second start adds no thread
        // and no mix.
        super.start();
        if (mDecodeThread != null) {
            return;
        }
        mDecoding = true;
        mDecodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                decode();
            }
        }, "FileVideoDecoder");
        mDecodeThread.start();
        if (mMicStream != null) {
            // Audio is mixed only when there is a mic stream to feed it.
            AudioMixer.getInstance().startMix(mPath, mReplace ? RCRTCAudioMixer.Mode.REPLACE : RCRTCAudioMixer.Mode.MIX,
                    mPlayback, 1);
        }
    }

    @Override
    public synchronized void stop() {
        super.stop();
        // The field is cleared first, so a repeated stop returns early and a later start makes a
        // new thread.
        Thread thread = mDecodeThread;
        mDecodeThread = null;
        if (thread == null) {
            return;
        }
        mDecoding = false;
        try {
            // Waits at most one second; the loop checks mDecoding once per iteration.
            thread.join(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the mixer is still stopped below.
            Thread.currentThread().interrupt();
        }
        if (mMicStream != null) {
            AudioMixer.getInstance().stop();
        }
    }

    @Override
    public void release() {
        stop();
        super.release();
    }

    private void decode() {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            extractor.setDataSource(mPath.startsWith("file://") ? Uri.parse(mPath).getPath() : mPath);
            MediaFormat format = null;
            // Only the first video track is decoded; audio reaches the stream through the mixer
            // instead.
            for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                if (f.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    extractor.selectTrack(i);
                    format = f;
                }
            }
            if (format == null) {
                FinLog.e(TAG, "no video track in " + mPath);
                return;
            }
            // Rotation comes from the container and goes out with every frame; the pixels are not
            // rotated.
            int rotation = format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
            // Asks for flexible YUV 4:2:0; deliver reads the actual layout from the output format.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            // Until the decoder reports its output format, the input format's size is used.
            MediaFormat outFormat = format;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // Pacing origin: a frame at 2,000,000 us is held until 2000 ms after this point.
            long startMs = SystemClock.elapsedRealtime();
            while (mDecoding) {
                if (!inputDone) {
                    // 10 ms timeouts keep the loop responsive to mDecoding.
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        // A negative size means no samples are left; an empty buffer flagged
                        // END_OF_STREAM is queued once.
                        inputDone = size < 0;
                        codec.queueInputBuffer(in, 0, Math.max(size, 0), inputDone ? 0 : extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outFormat = codec.getOutputFormat();
                } else if (out >= 0) {
                    // Zero-size buffers, such as a bare end of stream, are returned without being
                    // delivered.
                    if (info.size > 0) {
                        // Example: startMs 1000, pts 500,000 us, now 1200 gives a 300 ms sleep.
                        // Late frames go out at once and are never skipped.
                        long waitMs = startMs + info.presentationTimeUs / 1000 - SystemClock.elapsedRealtime();
                        if (waitMs > 0) {
                            Thread.sleep(waitMs);
                        }
                        deliver(codec.getOutputBuffer(out), info, outFormat, rotation);
                    }
                    codec.releaseOutputBuffer(out, false);
                    // The loop also ends when stop clears mDecoding.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends decoding with a log line; the stream itself stays started.
            FinLog.e(TAG, "decode " + mPath + " failed: " + e);
        } finally {
            // Codec and extractor are released on every exit path.
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }

    // Planar (I420) or semi-planar (NV12) decoder output becomes an NV21 frame.
    private void deliver(ByteBuffer buffer, MediaCodec.BufferInfo info, MediaFormat format, int rotation) {
        // Planes are read as tightly packed: the stride equals the width, and the chroma follows
        // the luma directly.
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int ySize = width * height;
        // Chroma rounds up: 641x481 gives 321*241 = 77,361 samples per plane.
        int chroma = ((width + 1) / 2) * ((height + 1) / 2);
        // A buffer smaller than a full frame is dropped without a log line.
        if (info.size < ySize + 2 * chroma) {
            return;
        }
        byte[] src = new byte[ySize + 2 * chroma];
        buffer.position(info.offset);
        buffer.get(src);
        // Any color format other than semi-planar is treated as planar I420.
        boolean semiPlanar = format.containsKey(MediaFormat.KEY_COLOR_FORMAT) && format.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        byte[] nv21 = new byte[src.length];
        System.arraycopy(src, 0, nv21, 0, ySize);
        for (int i = 0; i < chroma; i++) {
            // NV21 interleaves V then U. For NV12 (U then V) each pair swaps; for I420, V comes
            // from the third plane and U from the second.
            nv21[ySize + 2 * i] = semiPlanar ? src[ySize + 2 * i + 1] : src[ySize + chroma + i];
            nv21[ySize + 2 * i + 1] = semiPlanar ? src[ySize + 2 * i] : src[ySize + i];
        }
        // Through the custom-frame path, so the stream's frame listeners see the file's frames.
        writeYuvData(nv21, width, height, rotation);
    }
}
