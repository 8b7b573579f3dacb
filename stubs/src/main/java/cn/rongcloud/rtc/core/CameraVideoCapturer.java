// Stand-in for the WebRTC camera capturer interface and its camera-switch callback.
package cn.rongcloud.rtc.core;

public interface CameraVideoCapturer {
    void switchCamera(CameraSwitchHandler handler);

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }
}
