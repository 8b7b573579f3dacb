/*
 * Keeps one android.hardware.Camera open at a time, with all state guarded by this object's
 * monitor. Starting, restarting and switching each close the current camera and reopen through
 * openCamera. openCamera picks the preview size and fps range, applies stored custom parameters,
 * attaches an offscreen texture and queues the frame buffers. onPreviewFrame wraps each buffer so
 * that releasing it hands the bytes back to the same camera, then passes the frame to the
 * observer. Focus, exposure, zoom, torch and custom settings fetch fresh Camera.Parameters and
 * write them back through apply. Engine events, observer calls and result callbacks are made after
 * the lock is released.
 */
package cn.rongcloud.rtc.module.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RCRTCVideoEventCode;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.CapturerObserver;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Captures the default video stream from android.hardware.Camera: NV21 preview frames (three reused callback
 * buffers) go to the capture observer as VideoFrames. Sizes are given height first; the preview size is the
 * supported one nearest to the requested size in landscape.
 */
public class CameraManager implements CameraVideoCapturer, Camera.PreviewCallback {
    private static final String TAG = "CameraManager";
    private final Context mContext;
    private CapturerObserver mObserver;
    private Camera mCamera;
    private SurfaceTexture mSurfaceTexture;
    /**
     * -1 until a camera is opened or chosen; until then currentCameraId falls back to the first
     * front camera, or 0.
     */
    private int mCameraId = -1;
    /**
     * Requested size; openCamera matches with the larger side as width and the smaller as height.
     */
    private int mHeight;
    private int mWidth;
    private int mFps;
    /**
     * Size actually chosen by openCamera; the buffer allocation and the frame-length check both
     * use it.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * -1 means never set, and openCamera then leaves the camera's own display orientation.
     */
    private int mDisplayOrientation = -1;
    private int mFrameOrientation = -1;
    /**
     * Collected by setCameraParameter and applied last on each open, so they override size, format
     * and fps.
     */
    private final Map<String, String> mParameters = new HashMap<>();

    public CameraManager(Context context) {
        mContext = context;
    }

    public synchronized void setCaptureObserver(CapturerObserver observer) {
        mObserver = observer;
    }

    public void startCamera(int height, int width, int fps, IRCRTCResultDataCallback<Boolean> callback) {
        // Uses the last camera, or the first front camera before any has been chosen.
        startCamera(currentCameraId(), height, width, fps, callback);
    }

    public void startCamera(int cameraId, int height, int width, int fps, IRCRTCResultDataCallback<Boolean> callback) {
        FinLog.i(TAG, "startCamera id:" + cameraId + " " + width + "x" + height + "@" + fps);
        boolean opened;
        CapturerObserver observer;
        synchronized (this) {
            // Any open camera is closed first, so calling this while capturing restarts with the
            // new settings.
            closeCamera();
            mHeight = height;
            mWidth = width;
            mFps = fps;
            opened = openCamera(cameraId);
            observer = mObserver;
        }
        RTCEngineImpl.getInstance().engineLocalVideoEventNotify(
                opened ? RCRTCVideoEventCode.CAMERA_OPENED : RCRTCVideoEventCode.CAMERA_OPEN_FAILED);
        if (observer != null) {
            observer.onCapturerStarted(opened);
        }
        if (callback != null) {
            if (opened) {
                // Success carries whether the opened camera faces front.
                callback.onSuccess(isFrontCamera());
            } else {
                callback.onFailed(RTCErrorCode.UnknownError);
            }
        }
    }

    public synchronized void restartCamera(int height, int width, int fps) {
        mHeight = height;
        mWidth = width;
        mFps = fps;
        // When closed, the new values only take effect at the next open.
        if (mCamera != null) {
            closeCamera();
            openCamera(mCameraId);
        }
    }

    public void stopCamera(IRCRTCResultCallback callback) {
        CapturerObserver observer;
        boolean wasCapturing;
        synchronized (this) {
            wasCapturing = mCamera != null;
            closeCamera();
            observer = mObserver;
        }
        // Stopping an already-closed camera sends no event or observer call, though the callback
        // still succeeds.
        if (wasCapturing) {
            RTCEngineImpl.getInstance().engineLocalVideoEventNotify(RCRTCVideoEventCode.CAMERA_CLOSED);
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
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            if (handler != null) {
                handler.onCameraSwitchError("No camera to switch to");
            }
            return;
        }
        // Next id in turn: with 3 cameras and id 2 current, id 0 is opened.
        switchCamera((currentCameraId() + 1) % count, false, handler);
    }

    // The preview mirror follows the facing the handler reports; the stream applies it to its view.
    public void switchCamera(int cameraId, boolean mirror, CameraSwitchHandler handler) {
        boolean ok = true;
        synchronized (this) {
            // An out-of-range id fails. An open camera is reopened with the new id, while a closed
            // one just records it for the next start.
            if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
                ok = false;
            } else if (mCamera != null) {
                closeCamera();
                ok = openCamera(cameraId);
            } else {
                mCameraId = cameraId;
            }
        }
        if (handler != null) {
            if (ok) {
                handler.onCameraSwitchDone(isFrontCamera());
            } else {
                handler.onCameraSwitchError("Cannot open camera " + cameraId);
            }
        }
    }

    public synchronized boolean isCapturing() {
        return mCamera != null;
    }

    public synchronized boolean isFrontCamera() {
        int id = currentCameraId();
        // Also covers a device with no cameras, where currentCameraId returns 0.
        if (id < 0 || id >= Camera.getNumberOfCameras()) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public synchronized void setCameraDisplayOrientation(int orientation) {
        mDisplayOrientation = orientation;
        if (mCamera != null) {
            try {
                mCamera.setDisplayOrientation(orientation);
            } catch (RuntimeException e) {
                FinLog.e(TAG, "setDisplayOrientation: " + e);
            }
        }
    }

    // The rotation put on each frame; until set, the sensor's orientation is used.
    public synchronized void setFrameOrientation(int orientation) {
        mFrameOrientation = orientation;
    }

    public synchronized boolean isCameraFocusSupported() {
        // Parameters are fetched anew on each call and are null while no camera is open, so every
        // support query returns false then.
        Camera.Parameters p = parameters();
        return p != null && p.getMaxNumFocusAreas() > 0
                && p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    public synchronized boolean isCameraExposurePositionSupported() {
        Camera.Parameters p = parameters();
        return p != null && p.getMaxNumMeteringAreas() > 0;
    }

    public synchronized boolean isCameraTorchSupported() {
        Camera.Parameters p = parameters();
        // getSupportedFlashModes returns null on a device without flash, hence the separate check.
        return p != null && p.getSupportedFlashModes() != null
                && p.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public synchronized boolean isCameraZoomSupported() {
        Camera.Parameters p = parameters();
        return p != null && p.isZoomSupported();
    }

    // x and y are fractions (0..1) of the preview.
    public synchronized boolean setCameraExposurePositionInPreview(float x, float y) {
        if (!isCameraExposurePositionSupported()) {
            return false;
        }
        Camera.Parameters p = parameters();
        p.setMeteringAreas(area(x, y));
        return apply(p);
    }

    public synchronized boolean setCameraFocusPositionInPreview(float x, float y) {
        if (!isCameraFocusSupported()) {
            return false;
        }
        Camera.Parameters p = parameters();
        p.setFocusAreas(area(x, y));
        p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        if (!apply(p)) {
            return false;
        }
        // The support check passed under this same lock, so mCamera is open here. Any running
        // focus pass is cancelled so autoFocus starts one on the new area, with no callback.
        mCamera.cancelAutoFocus();
        mCamera.autoFocus(null);
        return true;
    }

    public synchronized float getCameraMaxZoomFactor() {
        if (!isCameraZoomSupported()) {
            return 1.0f;
        }
        Camera.Parameters p = parameters();
        // Ratios are in hundredths and the list has getMaxZoom() + 1 entries, so this is the top
        // ratio: for example 400 gives 4.0.
        return p.getZoomRatios().get(p.getMaxZoom()) / 100f;
    }

    // Picks the zoom step whose ratio is nearest to the factor.
    public synchronized boolean setCameraZoomFactor(float zoomFactor) {
        if (!isCameraZoomSupported() || zoomFactor < 1.0f || zoomFactor > getCameraMaxZoomFactor()) {
            return false;
        }
        Camera.Parameters p = parameters();
        List<Integer> ratios = p.getZoomRatios();
        int best = 0;
        for (int i = 0; i < ratios.size(); i++) {
            // Compared in hundredths: ratios 100, 150, 200, 300 with factor 1.8 (180) give
            // distances 80, 30, 20, 120, so step 2 is set. A tie keeps the lower step.
            if (Math.abs(ratios.get(i) - zoomFactor * 100) < Math.abs(ratios.get(best) - zoomFactor * 100)) {
                best = i;
            }
        }
        p.setZoom(best);
        return apply(p);
    }

    public synchronized boolean enableCameraTorch(boolean enable) {
        if (!isCameraTorchSupported()) {
            return false;
        }
        Camera.Parameters p = parameters();
        p.setFlashMode(enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        return apply(p);
    }

    // Kept for every later open and applied at once to an open camera.
    public synchronized boolean setCameraParameter(Map<String, String> parameters) {
        if (parameters == null) {
            return false;
        }
        // Stored before anything else so later opens apply them; a later call overwrites values
        // under the same key.
        mParameters.putAll(parameters);
        Camera.Parameters p = parameters();
        if (p == null) {
            // With no open camera there is nothing to apply now, and the values wait for
            // openCamera.
            return true;
        }
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            p.set(entry.getKey(), entry.getValue());
        }
        return apply(p);
    }

    public void release() {
        stopCamera(null);
        synchronized (this) {
            // The observer is dropped only after stopping, so onCapturerStopped still reaches it.
            mObserver = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        CapturerObserver observer;
        NV21Buffer buffer;
        int rotation;
        synchronized (this) {
            // Frames are dropped if they come from a camera that was closed or replaced, or are
            // shorter than one NV21 picture (640x480 needs 460800 bytes).
            if (camera != mCamera || data == null || data.length < mPreviewWidth * mPreviewHeight * 3 / 2) {
                return;
            }
            observer = mObserver;
            rotation = mFrameOrientation >= 0 ? mFrameOrientation : sensorOrientation(mCameraId);
            // The bytes go back to the camera once every holder of the frame has released it.
            buffer = new NV21Buffer(data, mPreviewWidth, mPreviewHeight, new Runnable() {
                @Override
                public void run() {
                    synchronized (CameraManager.this) {
                        // Only the camera still in use gets its buffer back; a closed or replaced
                        // camera is not touched.
                        if (camera == mCamera) {
                            camera.addCallbackBuffer(data);
                        }
                    }
                }
            });
        }
        // Delivered outside the lock, so the monitor is free while the observer handles the frame.
        if (observer != null) {
            observer.onFrameCaptured(new VideoFrame(buffer, rotation, SystemClock.elapsedRealtimeNanos()));
        }
        // Drops this method's reference. The bytes return to the camera once any references the
        // observer kept are released too.
        buffer.release();
    }

    private int currentCameraId() {
        if (mCameraId >= 0) {
            return mCameraId;
        }
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // With no front camera, or no camera at all, the id falls back to 0.
        return 0;
    }

    private static int sensorOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.orientation;
    }

    private boolean openCamera(int cameraId) {
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            FinLog.e(TAG, "openCamera: no camera " + cameraId);
            return false;
        }
        try {
            // Assigned at once so that the catch block's closeCamera releases a camera whose later
            // setup fails.
            mCamera = Camera.open(cameraId);
            mCameraId = cameraId;
            Camera.Parameters p = mCamera.getParameters();
            // Matching is done in landscape: height 1280 with width 720 looks for 1280x720.
            Camera.Size size = nearestSize(p.getSupportedPreviewSizes(), Math.max(mWidth, mHeight), Math.min(mWidth, mHeight));
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            p.setPreviewSize(mPreviewWidth, mPreviewHeight);
            p.setPreviewFormat(android.graphics.ImageFormat.NV21);
            // Supported ranges are in frames per second times 1000, so 15 fps looks for 15000. The
            // result is null when the list is empty.
            int[] range = nearestFpsRange(p.getSupportedPreviewFpsRange(), mFps * 1000);
            if (range != null) {
                p.setPreviewFpsRange(range[0], range[1]);
            }
            for (Map.Entry<String, String> entry : mParameters.entrySet()) {
                p.set(entry.getKey(), entry.getValue());
            }
            mCamera.setParameters(p);
            // Only an orientation the app set is applied (Robolectric's camera takes it as the sensor's).
            if (mDisplayOrientation >= 0) {
                mCamera.setDisplayOrientation(mDisplayOrientation);
            }
            // The offscreen texture gives the preview a target to render into.
            mSurfaceTexture = new SurfaceTexture(0);
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.setPreviewCallbackWithBuffer(this);
            // Each buffer is width * height * 3 / 2 bytes, the NV21 size: 1280x720 gives 1382400.
            for (int i = 0; i < 3; i++) {
                mCamera.addCallbackBuffer(new byte[mPreviewWidth * mPreviewHeight * 3 / 2]);
            }
            mCamera.startPreview();
            return true;
        } catch (Exception e) {
            FinLog.e(TAG, "openCamera " + cameraId + " failed: " + e);
            closeCamera();
            return false;
        }
    }

    private void closeCamera() {
        Camera camera = mCamera;
        // Cleared first so that late frames and buffer-return runnables see a different camera and
        // skip it.
        mCamera = null;
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    private Camera.Parameters parameters() {
        return mCamera == null ? null : mCamera.getParameters();
    }

    private boolean apply(Camera.Parameters p) {
        try {
            // A value the driver rejects throws a RuntimeException, reported here as false.
            mCamera.setParameters(p);
            return true;
        } catch (RuntimeException e) {
            FinLog.e(TAG, "setParameters failed: " + e);
            return false;
        }
    }

    // A 100x100 area (in the camera's -1000..1000 space) centred on the point.
    private static List<Camera.Area> area(float x, float y) {
        // Clamped to 0..1, then mapped to -1000..1000. For x 0.5, cx is 0 and left is -50. For x
        // 1, cx is 1000 and left is pulled back to 900 so the area stays inside.
        int cx = Math.round(Math.max(0f, Math.min(1f, x)) * 2000 - 1000);
        int cy = Math.round(Math.max(0f, Math.min(1f, y)) * 2000 - 1000);
        int left = Math.max(-1000, Math.min(900, cx - 50));
        int top = Math.max(-1000, Math.min(900, cy - 50));
        // 1000 is the largest weight a Camera.Area takes.
        return Collections.singletonList(new Camera.Area(new Rect(left, top, left + 100, top + 100), 1000));
    }

    private static Camera.Size nearestSize(List<Camera.Size> sizes, int width, int height) {
        // An empty list throws here, which openCamera catches as a failed open.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            // Scores by the sum of the width and height gaps, and the earlier size wins a tie. For
            // target 1024x768, 1280x720 scores 304 and 640x480 scores 672.
            if (Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        return best;
    }

    // The range whose top is nearest the wanted rate, the widest on a tie.
    private static int[] nearestFpsRange(List<int[]> ranges, int fps) {
        int[] best = null;
        for (int[] range : ranges) {
            // Wanting 30000 from [15000,30000], [30000,30000], [7000,24000] keeps the first. The
            // second has the same top but a higher floor, and the third misses by 6000.
            if (best == null || Math.abs(range[1] - fps) < Math.abs(best[1] - fps)
                    || (range[1] == best[1] && range[0] < best[0])) {
                best = range;
            }
        }
        return best;
    }
}
