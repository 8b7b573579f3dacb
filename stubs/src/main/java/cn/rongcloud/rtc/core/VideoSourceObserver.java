// Stand-in for the native video source's capture input: frames pushed here reach the source's tracks.
package cn.rongcloud.rtc.core;

public class VideoSourceObserver implements CapturerObserver {
    private final VideoSource mSource;

    VideoSourceObserver(VideoSource source) {
        mSource = source;
    }

    // Custom sources never report a start, so frames are passed on whatever the capture state.
    @Override
    public void onCapturerStarted(boolean success) {
    }

    @Override
    public void onCapturerStopped() {
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        mSource.onFrame(frame);
    }
}
