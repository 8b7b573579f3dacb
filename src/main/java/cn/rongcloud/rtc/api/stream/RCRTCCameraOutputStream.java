/*
 * Adds camera control to the video output stream. This covers starting, stopping and switching
 * cameras, separate mirroring for preview and encoder, orientation, a second tiny stream with its
 * own config, and focus, exposure, torch and zoom.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.core.CameraVideoCapturer;

import java.util.Map;

/**
 * The default camera stream.
 */
public interface RCRTCCameraOutputStream extends RCRTCVideoOutputStream {
    /**
     * Success carries a Boolean; the second overload also chooses the camera id and mirroring.
     */
    void startCamera(IRCRTCResultDataCallback<Boolean> callback);

    void startCamera(int cameraId, boolean mirror, IRCRTCResultDataCallback<Boolean> callback);

    /**
     * The switch result arrives on the library's CameraSwitchHandler.
     */
    void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler);

    void switchCamera(int cameraId, boolean mirror, CameraVideoCapturer.CameraSwitchHandler handler);

    void stopCamera();

    void stopCamera(IRCRTCResultCallback callback);

    boolean isPreviewMirror();

    void setPreviewMirror(boolean mirror);

    boolean isEncoderMirror();

    void setEncoderMirror(boolean mirror);

    void setCameraDisplayOrientation(int orientation);

    void setFrameOrientation(int orientation);

    boolean isFrontCamera();

    void enableTinyStream(boolean enable);

    /**
     * The boolean reports whether the config was taken; getTinyVideoConfig reads it back.
     */
    boolean setTinyVideoConfig(RCRTCVideoStreamConfig config);

    RCRTCVideoStreamConfig getTinyVideoConfig();

    /**
     * Each capability query here has a matching setter below, and each of those setters returns a
     * boolean.
     */
    boolean isCameraFocusSupported();

    boolean isCameraExposurePositionSupported();

    boolean setCameraExposurePositionInPreview(float x, float y);

    boolean setCameraFocusPositionInPreview(float x, float y);

    boolean isCameraTorchSupported();

    boolean isCameraZoomSupported();

    float getCameraMaxZoomFactor();

    boolean setCustomizedCameraParameter(Map<String, String> parameter);

    boolean enableCameraTorch(boolean enable);

    boolean setCameraZoomFactor(float zoomFactor);
}
