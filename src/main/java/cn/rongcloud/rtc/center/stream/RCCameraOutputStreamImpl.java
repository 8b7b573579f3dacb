/*
 * Publishes the local camera as an outgoing video stream. The constructor registers the instance
 * as the CameraManager's capture observer, so capture start and stop events and every captured
 * frame arrive here. In onFrameCaptured each frame is stamped with the encoder mirror flag. It may
 * then pass through the beauty plugin and then the frame listener or stream event listener, using
 * one reused RCRTCVideoFrame, with the result written back into the texture or NV21 buffer before
 * the video observer sees it. Camera start and stop report the resource change to RTCEngineImpl;
 * preview mirroring is the stored flag ANDed with the facing that start or switch reports. An
 * optional tiny stream, attached on the engine thread, follows mute and capturer state and is fed
 * in onPreEncodeFrame.
 */
package cn.rongcloud.rtc.center.stream;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.util.Log;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCTextureView;
import cn.rongcloud.rtc.api.stream.RCRTCVideoFrameType;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRect;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCConfigDefaultValues;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.JavaRGBABuffer;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.TextureBufferImpl;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSourceObserver;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.module.camera.CameraManager;
import cn.rongcloud.rtc.plugin.FaceBeautifierPlugin;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.TempFile;

import java.util.Map;

public class RCCameraOutputStreamImpl extends RCVideoOutStreamImpl
        implements RCRTCCameraOutputStream, RCDefaultStream {
    private static final String TAG = "RCCameraOutputStreamImpl";
    private CameraManager mCameraManager;
    /**
     * The user's preview-mirror preference; the view is mirrored only when this is true and the
     * current camera is front-facing (see interiorSetPreviewMirror).
     */
    private boolean mPreviewMirror = true;
    /**
     * Copied onto every captured frame in onFrameCaptured, so a change takes effect from the next
     * frame.
     */
    private boolean mEncoderMirror = false;
    /**
     * When set, this listener is used in place of the stream event listener in otherProcessFrame.
     */
    private IRCRTCVideoOutputFrameListener mVideoFrameListener;
    /**
     * Created on first use and refilled for every frame, so its fields are overwritten on the next
     * frame and must not be relied on after a listener call returns.
     */
    private RCRTCVideoFrame mVideoFrame;
    private NV21Buffer nv21Buffer;
    private RCTinyVideoOutStream mTinyVideoOutStream;
    private FaceBeautifierPlugin mBeautyPlugin;
    /**
     * Reassigned at the start of every processed frame (OES for texture buffers, NV21 for NV21
     * buffers) and read by the process methods to choose their branch.
     */
    private RCRTCVideoFrameType frameType = RCRTCVideoFrameType.NV21;
    private TempFile tempFile;

    /**
     * Registers this instance as capture observer so onCapturerStarted, onCapturerStopped and
     * onFrameCaptured are delivered here; the resource starts DISABLED until a camera start
     * succeeds.
     */
    public RCCameraOutputStreamImpl(String userId, CameraManager cameraManager) {
        super("RongCloudRTC", userId);
        mCameraManager = cameraManager;
        mCameraManager.setCaptureObserver(this);
        setResourceState(RCRTCResourceState.DISABLED);
    }

    public void setBeautyPlugin(FaceBeautifierPlugin beautyPlugin) {
        this.mBeautyPlugin = beautyPlugin;
    }

    @Override
    public void startCamera(final IRCRTCResultDataCallback<Boolean> cameraCallback) {
        // Height is passed before width to CameraManager.startCamera; both come from the current
        // video config, as does the fps.
        ReportUtil.appTask(ReportUtil.TAG.STARTCAPTURE, "cameraId", -1);
        // Once release has nulled the manager, the failure goes to the caller through the engine's
        // failure callback and nothing is started.
        if (mCameraManager == null) {
            ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, RTCErrorCode.CAMERA_IS_RELEASED);
            RTCEngineImpl.getInstance().onFailedCallback(RTCErrorCode.CAMERA_IS_RELEASED, cameraCallback);
            return;
        }
        mCameraManager.startCamera(getHeight(), getWidth(), getVideoFps().getFps(),
                new IRCRTCResultDataCallback<Boolean>() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, errorCode);
                        RTCEngineImpl.getInstance().onFailedCallback(errorCode, cameraCallback);
                    }

                    @Override
                    public void onSuccess(Boolean isFrontCamera) {
                        ReportUtil.appRes(ReportUtil.TAG.STARTCAPTURE, "isFront", isFrontCamera);
                        interiorSetPreviewMirror(isFrontCamera);
                        RTCEngineImpl.getInstance().sendModifyResourceToMediaServer(false);
                        RTCEngineImpl.getInstance().modifyResource(RCCameraOutputStreamImpl.this, false);
                        RTCEngineImpl.getInstance().onSuccessCallback(isFrontCamera, cameraCallback);
                    }
                });

        // The beauty plugin is started right after the start request is issued, without waiting
        // for its result.
        if (mBeautyPlugin != null) {
            mBeautyPlugin.start();
        }
    }

    @Override
    public synchronized void mute(boolean mute) {
        super.mute(mute);
        if (mTinyVideoOutStream != null) {
            mTinyVideoOutStream.mute(mute);
        }
    }


    @Override
    public void startCamera(int cameraId,
                            boolean mirror,
                            final IRCRTCResultDataCallback<Boolean> cameraCallback) {
        ReportUtil.appTask(ReportUtil.TAG.STARTCAPTURE, "cameraId|mirror", cameraId, mirror);
        if (mCameraManager == null) {
            ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, RTCErrorCode.CAMERA_IS_RELEASED);
            RTCEngineImpl.getInstance().onFailedCallback(RTCErrorCode.CAMERA_IS_RELEASED, cameraCallback);
            return;
        }
        // Storing the mirror flag before starting means the facing reported on success is combined
        // with the new value: mirror=true with a back camera gives an unmirrored view, with a
        // front camera a mirrored one.
        setPreviewMirror(mirror);
        mCameraManager.startCamera(cameraId, getHeight(), getWidth(), getVideoFps().getFps(),
                new IRCRTCResultDataCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean isFrontCamera) {
                        ReportUtil.appRes(ReportUtil.TAG.STARTCAPTURE, "isFront", isFrontCamera);
                        // Unlike the other startCamera, the caller's success callback runs here
                        // before the mirror and the engine resource are updated.
                        RTCEngineImpl.getInstance().onSuccessCallback(isFrontCamera, cameraCallback);
                        interiorSetPreviewMirror(isFrontCamera);

                        RTCEngineImpl.getInstance().sendModifyResourceToMediaServer(false);
                        RTCEngineImpl.getInstance().modifyResource(RCCameraOutputStreamImpl.this, false);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.STARTCAPTURE, errorCode);
                        RTCEngineImpl.getInstance().onFailedCallback(errorCode, cameraCallback);
                    }
                });

        if (mBeautyPlugin != null) {
            mBeautyPlugin.start();
        }
    }

    @Override
    public void switchCamera(final CameraVideoCapturer.CameraSwitchHandler handler) {
        ReportUtil.appTask(ReportUtil.TAG.SWITCHCAMERA, "cameraId", -1);
        if (mCameraManager != null) {
            mCameraManager.switchCamera(createCameraSwitchHandler(handler));
        } else {
            ReportUtil.appError(ReportUtil.TAG.SWITCHCAMERA, RTCErrorCode.CAMERA_IS_RELEASED);
            if (handler != null) {
                RTCEngineImpl.getInstance().postCallback(new Runnable() {
                    @Override
                    public void run() {
                        handler.onCameraSwitchError(RTCErrorCode.CAMERA_IS_RELEASED.getReason());
                    }
                });
            }
        }
    }

    @Override
    public void switchCamera(int cameraId,
                             boolean mirror,
                             final CameraVideoCapturer.CameraSwitchHandler handler) {
        ReportUtil.appTask(ReportUtil.TAG.SWITCHCAMERA, "cameraId", -1);
        if (mCameraManager != null) {
            // As in startCamera, the mirror is stored first and combined with the new camera's facing.
            setPreviewMirror(mirror);
            mCameraManager.switchCamera(cameraId, mirror, createCameraSwitchHandler(handler));
        } else {
            ReportUtil.appError(ReportUtil.TAG.SWITCHCAMERA, RTCErrorCode.CAMERA_IS_RELEASED);
            if (handler != null) {
                RTCEngineImpl.getInstance().postCallback(new Runnable() {
                    @Override
                    public void run() {
                        handler.onCameraSwitchError(RTCErrorCode.CAMERA_IS_RELEASED.getReason());
                    }
                });
            }
        }
    }

    /**
     * Wraps the caller's handler: every result is reported, the caller is notified through
     * postCallback when a handler was given, and on success the preview mirror is reapplied for
     * the new facing.
     */
    private CameraVideoCapturer.CameraSwitchHandler createCameraSwitchHandler(final CameraVideoCapturer.CameraSwitchHandler handler) {
        return new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(final boolean isFront) {
                ReportUtil.appRes(ReportUtil.TAG.SWITCHCAMERA, "code|isFront", 0, isFront);
                if (handler != null) {
                    RTCEngineImpl.getInstance().postCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onCameraSwitchDone(isFront);
                        }
                    });
                }
                // Runs even when no handler was given, so the view's mirror always follows a
                // successful switch; with the stored flag true, switching to the back camera turns
                // mirroring off.
                interiorSetPreviewMirror(isFront);
            }

            @Override
            public void onCameraSwitchError(final String errorDescription) {
                ReportUtil.appError(ReportUtil.TAG.SWITCHCAMERA, "code|desc",
                        new Object[]{RTCErrorCode.UnknownError.getValue(), errorDescription});
                if (handler != null) {
                    RTCEngineImpl.getInstance().postCallback(new Runnable() {
                        @Override
                        public void run() {
                            handler.onCameraSwitchError(errorDescription);
                        }
                    });
                }
            }
        };
    }

    @Override
    public void stopCamera() {
        // Same as stopCamera(callback) with no callback to notify.
        stopCamera(null);
    }

    @Override
    public void stopCamera(IRCRTCResultCallback cameraCallback) {
        ReportUtil.appTask(ReportUtil.TAG.STOPCAPTURE, "disable", true);
        // The engine is notified with true (the start paths pass false) right after the stop
        // request is issued, and success is reported at that point.
        if (mCameraManager != null) {
            mCameraManager.stopCamera(cameraCallback);
            RTCEngineImpl.getInstance().sendModifyResourceToMediaServer(true);
            RTCEngineImpl.getInstance().modifyResource(this, true);
            ReportUtil.appRes(ReportUtil.TAG.STOPCAPTURE, "code", ReportUtil.CODE_SUCCESS);
        } else {
            if (cameraCallback != null) {
                // Here the caller's callback is invoked directly rather than through
                // RTCEngineImpl.onFailedCallback as in startCamera.
                cameraCallback.onFailed(RTCErrorCode.CAMERA_IS_RELEASED);
            }
            ReportUtil.appError(ReportUtil.TAG.STOPCAPTURE, "code|desc",
                    new Object[]{RTCErrorCode.CAMERA_IS_RELEASED.getValue(),
                            RTCErrorCode.CAMERA_IS_RELEASED.getReason()});
        }

        // The beauty plugin is stopped even when the camera manager is already released.
        if (mBeautyPlugin != null) {
            mBeautyPlugin.stop();
        }
    }


    @Override
    public void setVideoFrameListener(final IRCRTCVideoOutputFrameListener videoFrameListener) {
        mVideoFrameListener = videoFrameListener;
    }


    @Override
    public boolean setWatermark(Bitmap logoIcon, RCRTCRect rect) {
        return super.setWatermark(logoIcon, rect);
    }

    /**
     * 兼容 mirror
     */
    @Override
    public synchronized void setVideoView(RCRTCBaseView videoView) {
        super.setVideoView(videoView);
        // Passing mPreviewMirror as the mirror argument makes the effective value equal to the
        // stored flag alone, so a newly attached view is mirrored whenever the flag is true,
        // whatever the camera facing.
        interiorSetPreviewMirror(mPreviewMirror);
    }

    /**
     * Applies mirror AND mPreviewMirror to the current view; the two known view types use
     * setMirrorInternal, any other view gets setMirror, and with no view attached nothing happens.
     */
    private void interiorSetPreviewMirror(boolean mirror) {
        if (mVideoView instanceof RCRTCVideoView) {
            ((RCRTCVideoView) mVideoView).setMirrorInternal(mirror && this.mPreviewMirror);
        } else if (mVideoView instanceof RCRTCTextureView) {
            ((RCRTCTextureView) mVideoView).setMirrorInternal(mirror && this.mPreviewMirror);
        } else if (mVideoView != null) {
            mVideoView.setMirror(mirror && this.mPreviewMirror);
        }
    }

    @Override
    public boolean isPreviewMirror() {
        return this.mPreviewMirror;
    }

    @Override
    public void setPreviewMirror(boolean mirror) {
        ReportUtil.appStatus(ReportUtil.TAG.SETCAMERAPREVIEWMIRROR, "mirror", mirror);
        this.mPreviewMirror = mirror;
        interiorSetPreviewMirror(mirror);
    }

    @Override
    public boolean isEncoderMirror() {
        return mEncoderMirror;
    }

    @Override
    public void setEncoderMirror(boolean mirror) {
        this.mEncoderMirror = mirror;
    }

    @Override
    public void setVideoConfig(RCRTCVideoStreamConfig config) {
        // Previous resolution and fps are read before super.setVideoConfig replaces them, because
        // the restart test below compares old against new.
        RCRTCParamsType.RCRTCVideoResolution preResolution = this.videoStreamConfig.getVideoResolution();
        RCRTCParamsType.RCRTCVideoFps preFps = this.videoStreamConfig.getVideoFps();
        // A null config, or one equalsEx-equal to the current one, is reported and ignored;
        // neither super.setVideoConfig nor changeVideoSize runs.
        if (config == null || videoStreamConfig.equalsEx(config)) {
            String msg = "RCRTCVideoStreamConfig is null or is the same with previous settings";
            ReportUtil.appError(ReportUtil.TAG.SETVIDEOCONFIG, "config",
                    new Object[]{msg});
            return;
        }
        super.setVideoConfig(config);
        CameraManager cameraManager = mCameraManager;
        // The camera restarts only while capturing and when the new height or width is larger than
        // before or the fps object differs; shrinking at the same fps keeps the running capture.
        // Raising only the width restarts, while lowering both dimensions with the same fps does
        // not.
        if (cameraManager != null && isCapturing()
                && ((preResolution.getHeight() < getHeight() || preResolution.getWidth() < getWidth())
                || preFps != getVideoFps())) {
            cameraManager.restartCamera(getHeight(), getWidth(), getVideoFps().getFps());
        }
        // The engine is told about the size change whether or not the camera was restarted.
        RTCEngineImpl.getInstance().changeVideoSize();
    }

    public boolean isCapturing() {
        // False after release, because the manager is null.
        return mCameraManager != null && mCameraManager.isCapturing();
    }

    @Override
    public void setCameraDisplayOrientation(int orientation) {
        // When the manager exists, success is reported without checking any result from it.
        ReportUtil.appTask(ReportUtil.TAG.SETCAMERADISPLAYORIENTATION, "orientation", orientation);
        if (mCameraManager != null) {
            mCameraManager.setCameraDisplayOrientation(orientation);
            ReportUtil.appRes(ReportUtil.TAG.SETCAMERADISPLAYORIENTATION, "code", ReportUtil.CODE_SUCCESS);
        } else {
            ReportUtil.appError(ReportUtil.TAG.SETCAMERADISPLAYORIENTATION, RTCErrorCode.CAMERA_IS_RELEASED);
        }
    }

    @Override
    public void setFrameOrientation(int orientation) {
        ReportUtil.appTask(ReportUtil.TAG.SETFRAMEORIENTATION, "orientation", orientation);
        if (mCameraManager != null) {
            mCameraManager.setFrameOrientation(orientation);
            ReportUtil.appRes(ReportUtil.TAG.SETFRAMEORIENTATION, "code", ReportUtil.CODE_SUCCESS);
        } else {
            ReportUtil.appError(ReportUtil.TAG.SETFRAMEORIENTATION, RTCErrorCode.CAMERA_IS_RELEASED);
        }
    }

    @Override
    public final void setSource(IRCRTCVideoSource source) {
        // not support now
    }


    @Override
    public boolean isFrontCamera() {
        return mCameraManager != null && mCameraManager.isFrontCamera();
    }

    @Override
    public void enableTinyStream(boolean enable) {
        ReportUtil.appOperate(ReportUtil.TAG.ENABLETINYSTREAM, "enbale", enable);
        // Only sets the engine flag; the tiny stream object itself is attached later through
        // setTinyVideoOutStream.
        RTCEngineImpl.getInstance().setEnableTinyStream(enable);
    }


    @Override
    public boolean setTinyVideoConfig(RCRTCVideoStreamConfig config) {
        // A non-null config is cast to RCVideoConfigImpl for logging, so any other implementation
        // fails here with a ClassCastException.
        ReportUtil.libStatus(ReportUtil.TAG.SETTINYVIDEOCONFIG, "config", config==null ? "null" : ((RCVideoConfigImpl)config).formatLogString());
        RCRTCParamsType.RCRTCVideoResolution resolution = tinyVideoStreamConfig.getVideoResolution();
        // 依赖大流的配置
        if (config == null
                || (config.getVideoResolution() == resolution
                && config.getVideoFps() == videoStreamConfig.getVideoFps())) {

            String msg = "RCRTCVideoStreamConfig is null or is the same with previous settings";
            ReportUtil.libError(ReportUtil.TAG.SETTINYVIDEOCONFIG, "config",
                    new Object[]{msg});

            return false;
        }
        // The accepted config is kept even with no tiny stream attached, so genTinyStreamConfig
        // hands it to a stream attached later; an attached one also gets the full config now.
        tinyVideoStreamConfig = config;
        if (mTinyVideoOutStream != null) {
            mTinyVideoOutStream.setVideoConfig(config);
        }
        return true;
    }

    @Override
    public RCRTCVideoStreamConfig getTinyVideoConfig() {
        return tinyVideoStreamConfig;
    }

    /**
     * Default tiny config from RCConfigDefaultValues, assigned when the instance is created, so it
     * is non-null unless reassigned.
     */
    protected RCRTCVideoStreamConfig tinyVideoStreamConfig =
            RCRTCVideoStreamConfig.Builder.create()
                    .setMinRate(RCConfigDefaultValues.VIDEO_RESOLUTION_TINY.getMinBitRate())
                    .setMaxRate(RCConfigDefaultValues.VIDEO_RESOLUTION_TINY.getMaxBitRate())
                    .setVideoFps(RCConfigDefaultValues.VIDEO_FPS)
                    .setVideoResolution(RCConfigDefaultValues.VIDEO_RESOLUTION_TINY).build();

    @Override
    public boolean isCameraFocusSupported() {
        return this.mCameraManager != null && this.mCameraManager.isCameraFocusSupported();
    }

    @Override
    public boolean isCameraExposurePositionSupported() {
        return this.mCameraManager != null && this.mCameraManager.isCameraExposurePositionSupported();
    }

    @Override
    public boolean setCameraExposurePositionInPreview(float x, float y) {
        ReportUtil.appTask(ReportUtil.TAG.SETCAMERAEXPOSUREPOSITIONINPREVIEW, "x|y", x, y);
        // Any false result, whether the manager is missing or it declined the request, is reported
        // with CAMERA_IS_RELEASED.
        boolean flag = false;
        if (this.mCameraManager != null)
            flag = this.mCameraManager.setCameraExposurePositionInPreview(x, y);
        if (flag) {
            ReportUtil.appRes(ReportUtil.TAG.SETCAMERAEXPOSUREPOSITIONINPREVIEW, "code", ReportUtil.CODE_SUCCESS);
        } else {
            ReportUtil.appError(ReportUtil.TAG.SETCAMERAEXPOSUREPOSITIONINPREVIEW, RTCErrorCode.CAMERA_IS_RELEASED);
        }
        return flag;
    }

    @Override
    public boolean setCameraFocusPositionInPreview(float x, float y) {
        ReportUtil.appTask(ReportUtil.TAG.SETCAMERAFOCUSPOSITIONINPREVIEW, "x|y", x, y);
        // Same pattern as the exposure call: false from either cause is reported with
        // CAMERA_IS_RELEASED.
        boolean flag = false;
        if (this.mCameraManager != null)
            flag = this.mCameraManager.setCameraFocusPositionInPreview(x, y);
        if (flag) {
            ReportUtil.appRes(ReportUtil.TAG.SETCAMERAFOCUSPOSITIONINPREVIEW, "code", ReportUtil.CODE_SUCCESS);
        } else {
            ReportUtil.appError(ReportUtil.TAG.SETCAMERAFOCUSPOSITIONINPREVIEW, RTCErrorCode.CAMERA_IS_RELEASED);
        }
        return flag;
    }

    @Override
    public boolean isCameraTorchSupported() {
        return this.mCameraManager != null && this.mCameraManager.isCameraTorchSupported();
    }

    @Override
    public boolean isCameraZoomSupported() {
        return this.mCameraManager != null && this.mCameraManager.isCameraZoomSupported();
    }

    @Override
    public float getCameraMaxZoomFactor() {
        if (this.mCameraManager != null)
            return this.mCameraManager.getCameraMaxZoomFactor();
        // -1 is returned when the camera manager has been released.
        return -1.0F;
    }

    @Override
    public boolean setCustomizedCameraParameter(Map<String, String> parameter) {
        return (this.mCameraManager != null &&
                this.mCameraManager.setCameraParameter(parameter));
    }

    @Override
    public boolean enableCameraTorch(boolean enable) {
        ReportUtil.appOperate(ReportUtil.TAG.SETCAMERAPARAMS, "key|value", "flash-mode", enable);
        // The request is logged before the null check, so it is logged even when released; the
        // result is false in that case.
        return (this.mCameraManager != null &&
                this.mCameraManager.enableCameraTorch(enable));
    }

    @Override
    public boolean setCameraZoomFactor(float zoomFactor) {
        ReportUtil.appOperate(ReportUtil.TAG.SETCAMERAPARAMS, "key|value", "zoom", zoomFactor);
        return (this.mCameraManager != null &&
                this.mCameraManager.setCameraZoomFactor(zoomFactor));
    }

    @Override
    public boolean isPreserved() {
        return true;
    }

    @Override
    public void release() {
        // resetStream checks for the engine thread, so release must be called there too;
        // afterwards the manager is null and the camera methods take their released paths.
        super.release();
        resetStream();
        if (mCameraManager != null) {
            mCameraManager.release();
            mCameraManager = null;
        }
        // The track reference is dropped after the superclass has released its own state.
        track = null;
    }


    @Override
    public void resetStream() {
        // Requires the engine thread; clears the listener and tiny stream and stops capture
        // without a callback, but keeps the manager so the camera can be started again.
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        mVideoFrameListener = null;
        mTinyVideoOutStream = null;
        if (mCameraManager != null) {
            mCameraManager.stopCamera(null);
        }
    }

    public void switchToAudienceResetStream() {
        // Has the same effects as resetStream: listener and tiny stream cleared and capture
        // stopped with no callback.
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        mTinyVideoOutStream = null;
        mVideoFrameListener = null;
        if (mCameraManager != null) {
            mCameraManager.stopCamera(null);
        }
    }

    /**
     * VideoCapturer 事件回调
     */
    @Override
    public void onCapturerStarted(boolean success) {
        super.onCapturerStarted(success);
        // 小流流会与大流关联 需同步触发采集状态
        if(mTinyVideoOutStream != null)
            mTinyVideoOutStream.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
        super.onCapturerStopped();
        // 小流流会与大流关联 需同步触发采集状态
        if(mTinyVideoOutStream != null)
            mTinyVideoOutStream.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        // Mirroring for the encoder is marked on the frame itself before any processing or
        // forwarding.
        videoFrame.setMirror(mEncoderMirror);

        onProcessVideoFrame(mVideoFrameListener, videoFrame);

        // The observer field is read once so the null check and the call use the same reference.
        VideoSourceObserver observer = mVideoObserver;
        if(observer != null){
            observer.onFrameCaptured(videoFrame);
        }
    }

    private void onProcessVideoFrame(IRCRTCVideoOutputFrameListener videoFrameListener, VideoFrame videoFrame) {
        // With no frame listener, no stream event listener and no beauty plugin the frame goes on
        // untouched, and no intermediate frame is built.
        if (videoFrameListener == null && mBeautyPlugin == null && getStreamEventListener() == null) {
            return;
        }
        // Texture frames are changed in place through their buffer; NV21 frames may get their
        // buffer replaced; any other buffer kind passes through unprocessed.
        if (videoFrame.getBuffer() instanceof TextureBufferImpl) {
            frameType = RCRTCVideoFrameType.OES;
            processTextureFrameBuffer(videoFrameListener, (TextureBufferImpl) videoFrame.getBuffer(), videoFrame.getRotation(), videoFrame.getTimestampNs());

        } else if (videoFrame.getBuffer() instanceof NV21Buffer) {
            frameType = RCRTCVideoFrameType.NV21;
            VideoFrame.Buffer buffer = processByteFrameBuffer(videoFrameListener, (NV21Buffer) videoFrame.getBuffer(), videoFrame.getRotation(), videoFrame.getTimestampNs());
            // On the NV21 path the returned buffer is the same NV21Buffer, with its data replaced
            // when processing returned a frame.
            videoFrame.setBuffer(buffer);
        }
    }

    /**
     * Fills the reused frame from the camera texture and, after processing, writes the resulting
     * texture id and type back into the same buffer; a null buffer is logged and the frame is
     * forwarded unchanged.
     */
    private void processTextureFrameBuffer(IRCRTCVideoOutputFrameListener videoFrameListener, TextureBufferImpl buffer, int rotation, long timestampNs) {
        if (buffer == null) {
            FinLog.e(TAG, "TextureBufferImpl is empty !");
            return;
        }

        if (mVideoFrame == null) {
            mVideoFrame = new RCRTCVideoFrame();
        }
        if (frameType == RCRTCVideoFrameType.TEXTURE2D) {
            int newTextureId = oes2rgbTexture(buffer.getWidth(), buffer.getHeight(), buffer.getTextureId(), buffer.getOriginalMatrix());
            mVideoFrame.setTextureId(newTextureId);
            mVideoFrame.setTextureType(RCRTCVideoFrame.Type.RGB);
        } else if (frameType == RCRTCVideoFrameType.OES) {
            mVideoFrame.setTextureId(buffer.getTextureId());
            mVideoFrame.setTextureType(RCRTCVideoFrame.Type.OES);
        }
        mVideoFrame.setWidth(buffer.getWidth());
        mVideoFrame.setHeight(buffer.getHeight());
        mVideoFrame.setRotation(rotation);
        mVideoFrame.setTimestamp(timestampNs);
        mVideoFrame.setTransformMatrix(buffer.getOriginalMatrix());
        // A null result from processing leaves the buffer's texture, type and matrix as captured.
        RCRTCVideoFrame videoFrame = otherProcessFrame(mVideoFrame, frameType, videoFrameListener);
        if (videoFrame == null) {
            return;
        }
        // When processing produced an RGB texture, the original matrix is set to identity in place
        // and installed as the buffer's transform; otherwise the buffer stays OES.
        if (videoFrame.getTextureType() == RCRTCVideoFrame.Type.RGB) {
            Matrix.setIdentityM(buffer.getOriginalMatrix(), 0);
            buffer.setTransformMatrix(RendererCommon.convertMatrixToAndroidGraphicsMatrix(buffer.getOriginalMatrix()));
            buffer.setType(VideoFrame.TextureBuffer.Type.RGB);
        } else {
            buffer.setType(VideoFrame.TextureBuffer.Type.OES);
        }
        buffer.setTextureId(videoFrame.getTextureId());
    }

    @SuppressLint("LongLogTag")
    private VideoFrame.Buffer processByteFrameBuffer(IRCRTCVideoOutputFrameListener videoFrameListener, NV21Buffer buffer, int rotation, long timestampNs) {
        if (buffer == null) {
            FinLog.e(TAG, "NV21Buffer is empty !");
            return null;
        }

        if (mVideoFrame == null) {
            mVideoFrame = new RCRTCVideoFrame();
        }
        // Texture id -1 marks this as a byte frame rather than a texture frame.
        mVideoFrame.setTextureId(-1);
        if (frameType == RCRTCVideoFrameType.NV21) {
            mVideoFrame.setData(buffer.getData());
            mVideoFrame.setWidth(buffer.getWidth());
            mVideoFrame.setHeight(buffer.getHeight());
            mVideoFrame.setRotation(rotation);
            mVideoFrame.setTimestamp(timestampNs);
            RCRTCVideoFrame videoFrame = otherProcessFrame(mVideoFrame, RCRTCVideoFrameType.NV21, videoFrameListener);
            if (videoFrame != null) {
                // When processing returns null the camera's original bytes are kept.
                buffer.setData(videoFrame.getData());
            }
            return buffer;
        } else if (frameType == RCRTCVideoFrameType.I420) {
            VideoFrame.I420Buffer i420Buffer = buffer.toI420();
            mVideoFrame.setData(i420Buffer.getData());
            mVideoFrame.setWidth(buffer.getWidth());
            mVideoFrame.setHeight(buffer.getHeight());
            mVideoFrame.setRotation(rotation);
            mVideoFrame.setTimestamp(timestampNs);
            RCRTCVideoFrame videoFrame = otherProcessFrame(mVideoFrame, RCRTCVideoFrameType.I420, videoFrameListener);
            if (videoFrame == null) {
                i420Buffer.release();
                Log.w(TAG, "processByteFrameBuffer: process result is null");
            } else {
                i420Buffer.updateData(videoFrame.getData());
                buffer.release();
            }
            return i420Buffer;
        } else if (frameType == RCRTCVideoFrameType.RGBA) {
            JavaRGBABuffer rgbaBuffer = buffer.toRGBA();
            buffer.release();
            mVideoFrame.setData(rgbaBuffer.getData());
            mVideoFrame.setWidth(buffer.getWidth());
            mVideoFrame.setHeight(buffer.getHeight());
            mVideoFrame.setRotation(rotation);
            mVideoFrame.setTimestamp(timestampNs);
            RCRTCVideoFrame videoFrame = otherProcessFrame(mVideoFrame, RCRTCVideoFrameType.RGBA, videoFrameListener);
            JavaRGBABuffer resultRgbaBuffer = JavaRGBABuffer.wrapFromData(videoFrame.getWidth(), videoFrame.getHeight(), videoFrame.getData());
            VideoFrame.I420Buffer i420buffer = resultRgbaBuffer.toI420();
            rgbaBuffer.release();
            resultRgbaBuffer.release();
            return i420buffer;
        } else {
            return null;
        }
    }

    @SuppressLint("LongLogTag")
    private RCRTCVideoFrame otherProcessFrame(RCRTCVideoFrame videoFrame, RCRTCVideoFrameType frameType, IRCRTCVideoOutputFrameListener videoFrameListener) {
        if (mBeautyPlugin != null) {
            mBeautyPlugin.processFrame(videoFrame, frameType, isFrontCamera() ? 1 : 0);
        }


        if (videoFrameListener != null || getStreamEventListener() != null) {
            //开始处理自定义业务逻辑，先转将oes转换成rgb
            if (frameType == RCRTCVideoFrameType.OES && videoFrame.getTextureType() == RCRTCVideoFrame.Type.OES) {
                int newTextureId = oes2rgbTexture(videoFrame.getWidth(), videoFrame.getHeight(), videoFrame.getTextureId(), videoFrame.getTransformMatrix());
                videoFrame.setTextureId(newTextureId);
                videoFrame.setTextureType(RCRTCVideoFrame.Type.RGB);
            }

            if (videoFrameListener != null) {
                videoFrame = videoFrameListener.processVideoFrame(videoFrame);
            } else {
                if (getStreamEventListener() != null) {
                    RCRTCVideoFrame outVideoFrame = getStreamEventListener().onCaptureFrame(RCCameraOutputStreamImpl.this, videoFrame);
                    if (outVideoFrame != null) {
                        videoFrame = outVideoFrame;
                    }
                }
            }

        }
        return videoFrame;
    }

    private RCRTCVideoStreamConfig genTinyStreamConfig() {
        // Uses the stored tiny config; only when it is null is a resolution derived from the main
        // stream, with bitrates taken from that resolution. For example a main RESOLUTION_720_1280
        // would give RESOLUTION_144_256.
        if (tinyVideoStreamConfig == null) {
            RCRTCParamsType.RCRTCVideoResolution tinyVideoResolution = ginTinyResolution(videoStreamConfig.getVideoResolution());
            return RCRTCVideoStreamConfig.Builder.create()
                    .setVideoResolution(tinyVideoResolution)
                    .setMaxRate(tinyVideoResolution.getMaxBitRate())
                    .setMinRate(tinyVideoResolution.getMinBitRate()).build();
        }
        return tinyVideoStreamConfig;
    }

    // 默认实现
    private RCRTCParamsType.RCRTCVideoResolution ginTinyResolution(RCRTCParamsType.RCRTCVideoResolution resolution) {
        // Maps each listed main resolution to one of three tiny resolutions by group, so
        // RESOLUTION_480_720 gives RESOLUTION_180_240 and RESOLUTION_360_360 gives
        // RESOLUTION_180_180; anything unlisted gets RESOLUTION_144_176.
        switch (resolution) {
            case RESOLUTION_144_256:
            case RESOLUTION_180_320:
            case RESOLUTION_360_640:
            case RESOLUTION_480_848:
            case RESOLUTION_720_1280:
            case RESOLUTION_1080_1920:
                return RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_144_256;
            case RESOLUTION_180_240:
            case RESOLUTION_240_320:
            case RESOLUTION_360_480:
            case RESOLUTION_480_640:
            case RESOLUTION_480_720:
            case RESOLUTION_720_960:
                return RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_180_240;
            case RESOLUTION_180_180:
            case RESOLUTION_240_240:
            case RESOLUTION_360_360:
            case RESOLUTION_480_480:
                return RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_180_180;
            default:
                return RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_144_176; // default resolution;
        }
    }


    public RCTinyVideoOutStream getTinyVideoOutStream() {
        // Null when none has been attached or after resetStream or switchToAudienceResetStream
        // cleared it.
        return mTinyVideoOutStream;
    }

    public void setTinyVideoOutStream(RCTinyVideoOutStream tinyStream) {
        // Passing null detaches the tiny stream; an attached one receives only the resolution from
        // genTinyStreamConfig here, not its fps or bitrates.
        RTCEngineImpl.getInstance().checkIsOnEngineThread(); // make sure engine thread
        this.mTinyVideoOutStream = tinyStream;
        if (mTinyVideoOutStream != null) { // set tiny resolution to tinystream
            mTinyVideoOutStream.setResolution(genTinyStreamConfig().getVideoResolution());
        }
    }

    @Override
    public void onPreEncodeFrame(VideoFrame frame){
        // The tiny stream receives each frame before the main stream's own pre-encode handling, so
        // it gets the frame after capture processing.
        if(mTinyVideoOutStream != null)
            mTinyVideoOutStream.onFrameCaptured(frame);

        super.onPreEncodeFrame(frame);
    }
}
