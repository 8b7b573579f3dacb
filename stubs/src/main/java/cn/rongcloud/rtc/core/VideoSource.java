// Stand-in for the native WebRTC video source: scales captured frames down to its adapted format and hands them to
// the pre-encode sink and its tracks.
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.base.RCRTCRect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final VideoSourceObserver mObserver = new VideoSourceObserver(this);
    private final List<VideoTrack> mTracks = new CopyOnWriteArrayList<>();
    private volatile PreVideoEncodeSink mPreEncodeSink;
    private int mHeight;
    private int mWidth;
    private int mFps;
    private String mWatermarkPath;
    private RCRTCRect mWatermarkRect;

    public VideoSourceObserver getCapturerObserver() {
        return mObserver;
    }

    // Height comes before width.
    public void adaptOutputFormat(int height, int width, int fps) {
        mHeight = height;
        mWidth = width;
        // The fps is only kept here: no frame is dropped to hold the rate, unlike WebRTC, whose
        // adapter drops frames that come faster than it.
        mFps = fps;
    }

    public void setPreVideoEncodeSink(PreVideoEncodeSink sink) {
        mPreEncodeSink = sink;
    }

    public void removePreVideoEncodeSink(PreVideoEncodeSink sink) {
        if (mPreEncodeSink == sink) {
            mPreEncodeSink = null;
        }
    }

    public void initWatermarkEnv(String pngPath, RCRTCRect rect, int logoWidth, int logoHeight) {
        mWatermarkPath = pngPath;
        mWatermarkRect = rect;
    }

    public void destroyWatermarkEnv() {
        mWatermarkPath = null;
        mWatermarkRect = null;
    }

    void addTrack(VideoTrack track) {
        mTracks.add(track);
    }

    void onFrame(VideoFrame frame) {
        frame = adapt(frame);
        PreVideoEncodeSink sink = mPreEncodeSink;
        if (sink != null) {
            sink.onPreEncodeFrame(frame);
        }
        for (VideoTrack track : mTracks) {
            track.deliver(frame);
        }
    }

    // As WebRTC's, the format fits either orientation; a larger frame becomes an I420 frame of the format's size
    // (nearest sample), a frame that fits passes unchanged.
    private VideoFrame adapt(VideoFrame frame) {
        VideoFrame.Buffer buffer = frame.getBuffer();
        int srcWidth = buffer.getWidth();
        int srcHeight = buffer.getHeight();
        boolean landscape = srcWidth >= srcHeight;
        // Width and height are capped one at a time, so the aspect ratio can change. WebRTC
        // instead crops the frame to the format's aspect ratio before it scales the frame down.
        int width = Math.min(srcWidth, landscape ? Math.max(mWidth, mHeight) : Math.min(mWidth, mHeight));
        int height = Math.min(srcHeight, landscape ? Math.min(mWidth, mHeight) : Math.max(mWidth, mHeight));
        if (width <= 0 || height <= 0 || (width == srcWidth && height == srcHeight)) {
            return frame;
        }
        VideoFrame.I420Buffer src = buffer.toI420();
        VideoFrame.ByteI420Buffer out = VideoFrame.ByteI420Buffer.allocate(width, height);
        byte[] in = src.getData();
        byte[] dst = out.getData();
        int srcOffset = 0;
        int dstOffset = 0;
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            int sw = (srcWidth + shift) >> shift;
            int sh = (srcHeight + shift) >> shift;
            int dw = (width + shift) >> shift;
            int dh = (height + shift) >> shift;
            for (int y = 0; y < dh; y++) {
                for (int x = 0; x < dw; x++) {
                    dst[dstOffset + y * dw + x] = in[srcOffset + y * sh / dh * sw + x * sw / dw];
                }
            }
            srcOffset += sw * sh;
            dstOffset += dw * dh;
        }
        src.release();
        return new VideoFrame(out, frame.getRotation(), frame.getTimestampNs());
    }
}
