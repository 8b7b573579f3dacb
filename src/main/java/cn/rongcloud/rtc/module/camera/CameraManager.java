package cn.rongcloud.rtc.module.camera;

import android.content.Context;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.CapturerObserver;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Owns the camera of the default video stream and reports capture events to its observer. This version
 * keeps the requested settings and state only; no camera device is opened yet, so no frames are produced
 * and the device features (focus, exposure, torch, zoom) report unsupported.
 */
public class CameraManager implements CameraVideoCapturer {
    private static final String TAG = "CameraManager";
    // android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
    private static final int FRONT_CAMERA_ID = 1;
    private final Context mContext;
    private CapturerObserver mObserver;
    private boolean mCapturing;
    private int mCameraId = FRONT_CAMERA_ID;
    private int mHeight;
    private int mWidth;
    private int mFps;
    private int mDisplayOrientation;
    private int mFrameOrientation;
    private final Map<String, String> mParameters = new HashMap<>();

    public CameraManager(Context context) {
        mContext = context;
    }

    public synchronized void setCaptureObserver(CapturerObserver observer) {
        mObserver = observer;
    }

    public void startCamera(int height, int width, int fps, IRCRTCResultDataCallback<Boolean> callback) {
        startCamera(mCameraId, height, width, fps, callback);
    }

    public void startCamera(int cameraId, int height, int width, int fps, IRCRTCResultDataCallback<Boolean> callback) {
        CapturerObserver observer;
        synchronized (this) {
            FinLog.i(TAG, "startCamera id:" + cameraId + " " + width + "x" + height + "@" + fps);
            mCameraId = cameraId;
            mHeight = height;
            mWidth = width;
            mFps = fps;
            mCapturing = true;
            observer = mObserver;
        }
        if (observer != null) {
            observer.onCapturerStarted(true);
        }
        if (callback != null) {
            callback.onSuccess(isFrontCamera());
        }
    }

    public synchronized void restartCamera(int height, int width, int fps) {
        mHeight = height;
        mWidth = width;
        mFps = fps;
    }

    public void stopCamera(IRCRTCResultCallback callback) {
        CapturerObserver observer;
        boolean wasCapturing;
        synchronized (this) {
            wasCapturing = mCapturing;
            mCapturing = false;
            observer = mObserver;
        }
        if (wasCapturing && observer != null) {
            observer.onCapturerStopped();
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void switchCamera(CameraSwitchHandler handler) {
        switchCamera(isFrontCamera() ? 0 : FRONT_CAMERA_ID, false, handler);
    }

    public void switchCamera(int cameraId, boolean mirror, CameraSwitchHandler handler) {
        synchronized (this) {
            mCameraId = cameraId;
        }
        if (handler != null) {
            handler.onCameraSwitchDone(isFrontCamera());
        }
    }

    public synchronized boolean isCapturing() {
        return mCapturing;
    }

    public synchronized boolean isFrontCamera() {
        return mCameraId == FRONT_CAMERA_ID;
    }

    public synchronized void setCameraDisplayOrientation(int orientation) {
        mDisplayOrientation = orientation;
    }

    public synchronized void setFrameOrientation(int orientation) {
        mFrameOrientation = orientation;
    }

    public boolean isCameraFocusSupported() {
        return false;
    }

    public boolean isCameraExposurePositionSupported() {
        return false;
    }

    public boolean isCameraTorchSupported() {
        return false;
    }

    public boolean isCameraZoomSupported() {
        return false;
    }

    public boolean setCameraExposurePositionInPreview(float x, float y) {
        return false;
    }

    public boolean setCameraFocusPositionInPreview(float x, float y) {
        return false;
    }

    public float getCameraMaxZoomFactor() {
        return 1.0f;
    }

    public boolean setCameraZoomFactor(float zoomFactor) {
        return false;
    }

    public boolean enableCameraTorch(boolean enable) {
        return false;
    }

    // Kept and applied when the camera opens.
    public synchronized boolean setCameraParameter(Map<String, String> parameters) {
        if (parameters == null) {
            return false;
        }
        mParameters.putAll(parameters);
        return true;
    }

    public void release() {
        stopCamera(null);
        synchronized (this) {
            mObserver = null;
        }
    }
}
