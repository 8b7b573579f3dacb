// Stand-in for the WebRTC capturer observer: a capturer reports its start, stop and frames to it.
package cn.rongcloud.rtc.core;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
