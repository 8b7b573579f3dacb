// Stand-in for the media engine's pre-encode tap: sees every frame of a video source before encoding.
package cn.rongcloud.rtc.core;

public interface PreVideoEncodeSink {
    void onPreEncodeFrame(VideoFrame frame);
}
