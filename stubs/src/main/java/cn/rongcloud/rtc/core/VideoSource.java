// Stand-in for the native WebRTC video source: hands captured frames to the pre-encode sink and its tracks.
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
        PreVideoEncodeSink sink = mPreEncodeSink;
        if (sink != null) {
            sink.onPreEncodeFrame(frame);
        }
        for (VideoTrack track : mTracks) {
            track.deliver(frame);
        }
    }
}
