// Stand-in for the native WebRTC video track: keeps its sinks and passes its source's frames on.
package cn.rongcloud.rtc.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource mSource;
    private final List<VideoSink> mSinks = new CopyOnWriteArrayList<>();

    public VideoTrack(String id, VideoSource source) {
        super(id);
        mSource = source;
        source.addTrack(this);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        if (!mSinks.contains(sink)) {
            mSinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        mSinks.remove(sink);
    }

    public VideoSource getVideoSource() {
        return mSource;
    }

    // A disabled track passes no frames.
    void deliver(VideoFrame frame) {
        // WebRTC instead gives the sinks of a disabled track black frames of the same size.
        if (mEnabled) {
            for (VideoSink sink : mSinks) {
                sink.onFrame(frame);
            }
        }
    }
}
