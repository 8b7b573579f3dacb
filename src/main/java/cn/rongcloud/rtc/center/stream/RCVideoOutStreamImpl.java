/*
 * Publishes a local video stream by taking frames from an external producer and forwarding them to
 * the capturer observer of the current video track's source. Frames can arrive as a finished
 * VideoFrame, an OES texture or NV21 bytes. Texture and NV21 frames can first pass through an
 * optional frame listener and then an optional stream event listener, each seeing the previous
 * one's output. setTrack wires up the observer, reapplies any stored watermark and config, and
 * rebinds the preview view as a sink; all write paths drop frames until it has run and after
 * release. The texture path relies on the helper made by getTextureHelper.
 */
package cn.rongcloud.rtc.center.stream;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;
import cn.rongcloud.rtc.api.callback.RCRTCVideoOutputStreamEventListener;
import cn.rongcloud.rtc.api.stream.RCRTCSurfaceTextureHelper;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRect;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;
import cn.rongcloud.rtc.core.CapturerObserver;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.OesToRgbFilter;
import cn.rongcloud.rtc.core.PreVideoEncodeSink;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.TextureBufferImpl;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoSourceObserver;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.BitmapUtil;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.ILocalVideoStreamResource;

import io.rong.common.RLog;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the consumer handed to an IRCRTCVideoSource, as a CapturerObserver relay into the
 * track's source, and as a pre-encode sink registered on that source.
 */
public class RCVideoOutStreamImpl extends RCOutputStreamImpl
        implements RCRTCVideoOutputStream, IRCRTCVideoSource.IRCVideoConsumer, ILocalVideoStreamResource, CapturerObserver, PreVideoEncodeSink {

    /**
     * Never reassigned in this class, so getStreamType reports NORMAL unless a subclass changes
     * it.
     */
    protected RCRTCStreamType mStreamType = RCRTCStreamType.NORMAL;
    protected RCRTCBaseView mVideoView;
    /**
     * Starts from the builder's defaults, and setVideoConfig ignores null, so the size, fps and
     * bitrate getters always have a config to read.
     */
    protected RCRTCVideoStreamConfig videoStreamConfig = RCRTCVideoStreamConfig.Builder.create().build();
    private static final String TAG  = "RCVideoOutStreamImpl";
    private VideoSource mVideoSource;
    /**
     * Taken from the track's video source in setTrack and cleared in release; every write path
     * returns early while it is null.
     */
    protected VideoSourceObserver mVideoObserver;
    private IRCRTCVideoSource source;
    /**
     * Created lazily by getTextureHelper; its handler and YUV converter back every texture buffer
     * built in writeTexture and the two listener helpers.
     */
    private RCRTCSurfaceTextureHelper textureHelper;
    private IRCRTCVideoOutputFrameListener frameListener;
    private RCRTCVideoOutputStreamEventListener eventListener;
    /**
     * Built and initialised on the first texture write that has a listener, then reused and
     * destroyed in release.
     */
    protected OesToRgbFilter rgbFilter;
    /**
     * Watermark state is kept here so setTrack can apply a watermark that was set before any track
     * existed; the path is empty when no logo file is in use.
     */
    private String mWaterPath;
    private RCRTCRect mWaterRect;
    private int mWaterWidth;
    private int mWaterHeight;


    /**
     * The stream id is derived from the user id and tag through makeStreamId before the user id is
     * stored.
     */
    public RCVideoOutStreamImpl(String tag, String userId) {
        super(tag, RCRTCMediaType.VIDEO, makeStreamId(userId,tag));
        setUserId(userId);
    }

    /**
     * onInit hands this stream to the source as its consumer; start, stop and release later
     * forward onStart, onStop and onDispose to whichever source is set at that time.
     */
    @Override
    public synchronized void setSource(IRCRTCVideoSource source){
        this.source = source;
        if(source!=null){
            source.onInit(this);
        }
    }

    /**
     * The old view is unbound with release set, so it is released on the UI thread before the new
     * view is bound to the current track.
     */
    @Override
    public synchronized void setVideoView(RCRTCBaseView videoView) {
        ReportUtil.libStatus(ReportUtil.TAG.SETVIDEOVIEW,"streamId|view",streamId, RongRTCUtils.getObjectHashCode(videoView));
        onUnbindingSink(true);
        this.mVideoView = videoView;
        onBindingSink();
    }

    @Override
    public synchronized <V extends RCRTCBaseView> V getVideoView() {
        return (V)mVideoView;
    }

    /**
     * Registers as pre-encode sink right away only if a source already exists; otherwise setTrack
     * registers it once the track arrives.
     */
    @Override
    public void setStreamEventListener(RCRTCVideoOutputStreamEventListener streamEventListener) {
        this.eventListener = streamEventListener;
        if(mVideoSource != null){
            mVideoSource.setPreVideoEncodeSink(this);
        }
    }

    @Override
    public RCRTCVideoOutputStreamEventListener getStreamEventListener() {
        return eventListener;
    }

    /**
     * x, y and width must each lie in the closed range 0 to 1; for example x=0.8, y=0.05,
     * width=0.15 passes, while width 1.2 or a null rect fails.
     */
    private boolean validateWatermarkParams(RCRTCRect watermarkRect) {
        boolean ret = false;
        if (watermarkRect != null &&
                watermarkRect.x >= 0 && watermarkRect.x <= 1 &&
                watermarkRect.y >= 0 && watermarkRect.y <= 1 &&
                watermarkRect.width >= 0 && watermarkRect.width <= 1) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * The view is detached from the old track without releasing it, so the same view can be
     * attached again to the new track at the end of this method.
     */
    @Override
    public void setTrack(MediaStreamTrack track) {
        onUnbindingSink(false);
        super.setTrack(track);
        if (track != null && track instanceof VideoTrack) {
            mVideoSource = ((VideoTrack) track).getVideoSource();
            // apply a watermark that was set before the track was available
            if (validateWatermarkParams(mWaterRect)) {
                mVideoSource.initWatermarkEnv(mWaterPath, mWaterRect, mWaterWidth, mWaterHeight);
            }
            mVideoObserver = mVideoSource.getCapturerObserver();
            // a config set before the track was available sizes its source
            adaptVideoSize();
            if (eventListener != null)
                mVideoSource.setPreVideoEncodeSink(this);
        }
        onBindingSink();
    }

    /**
     * The view is copied into a local so the posted release acts on the view that was just
     * removed, even if mVideoView is replaced before the runnable runs.
     */
    private synchronized void onUnbindingSink(final boolean release) {
        final RCRTCBaseView videoView = mVideoView;
        if (track != null && track instanceof VideoTrack && videoView != null) {
            ReportUtil.libTask(ReportUtil.TAG.UNBINDINGSINK,"streamId|trackId|videoView",
                    streamId,  getTrackId(), RongRTCUtils.getObjectHashCode(videoView));
            onRemoveSink(videoView);
            if (release) {
                RTCEngineImpl.getInstance().postUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (videoView != null) {
                            videoView.release();
                        }
                    }
                });
            }
        }
    }

    /**
     * Errors thrown by removeSink are only printed, so unbinding never aborts the caller's track
     * or view swap.
     */
    private void onRemoveSink(final VideoSink sink) {
        if (track == null || sink == null) {
            FinLog.e(TAG, "onRemoveSink: VideoTrack or VideoSink is Null");
            return;
        }
        try {
            ((VideoTrack) track).removeSink(sink);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered as a pre-encode sink, but it does nothing with the frame.
     */
    @Override
    public void onPreEncodeFrame(VideoFrame frame) {
    }

    /**
     * Binding runs on the UI thread and rereads track and mVideoView at that moment, so a view or
     * track changed in between is the one bound; the view must be initialised with the shared EGL
     * context before it is added as a sink.
     */
    private synchronized void onBindingSink() {
        final RCRTCBaseView videoView = mVideoView;
        if (track != null && track instanceof VideoTrack && videoView != null) {
            ReportUtil.libTask(ReportUtil.TAG.SETLOCALRENDERVIEW,"trackId|viewIdentity",track.id(), videoView.hashCode());
            RTCEngineImpl.getInstance().postUIThread(new Runnable() {
                @Override
                public void run() {
                    MediaStreamTrack mediaStreamTrack = track;
                    RCRTCBaseView videoTextureView = mVideoView;
                    if (mediaStreamTrack == null || videoTextureView == null) {
                        ReportUtil.appError(ReportUtil.TAG.SETLOCALRENDERVIEW,"code|desc",RTCErrorCode.UnknownError.getValue(),"RCRTCVideoView or MediaStreamTrack is Null");
                        return;
                    }
                    videoTextureView.init(RTCEngineImpl.getInstance().getEglBaseContext(), RCVideoOutStreamImpl.this);
                    try {
                        ((VideoTrack) mediaStreamTrack).addSink(videoTextureView);
                        ReportUtil.libRes(ReportUtil.TAG.SETLOCALRENDERVIEW,"trackId|viewIdentity",mediaStreamTrack.id(), videoTextureView.hashCode());
                    }catch (Exception e){
                        ReportUtil.libError(ReportUtil.TAG.SETLOCALRENDERVIEW,"code|desc",RTCErrorCode.UnknownError.getValue(),e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Lazily creates a single helper on its own thread, using the engine's shared EGL context, and
     * returns the same instance on later calls.
     */
    @Override
    public RCRTCSurfaceTextureHelper getTextureHelper() {
        if (textureHelper == null) {
            textureHelper = RCRTCSurfaceTextureHelper.create("TextureHelperThread",RTCEngineImpl.getInstance().getEglBaseContext());
        }
        return textureHelper;
    }

    /**
     * The frame is forwarded as it is; neither listener sees frames written here.
     */
    @Override
    public void writeFrame(final VideoFrame frame) {
        if (null == mVideoObserver) {
            return;
        }
        onFrameCaptured(frame);
    }

    /**
     * The timestamp argument is not used; each frame is stamped with elapsedRealtime converted to
     * nanoseconds, e.g. 12345 ms becomes 12,345,000,000 ns. Frames are dropped while the stream
     * has no URI or no observer.
     */
    @Override
    public synchronized void writeTexture(final int width, final int height, final int oesTextureId, final float[] transformMatrix, int rotation, long timestamp) {
        if(null == getUri()){
            return;
        }
        if (null == mVideoObserver) {
            FinLog.e(TAG, "videoObserver is null");
            return;
        }
        // Nested lock on the same monitor the synchronized method already holds; Java monitors are
        // reentrant, so this cannot deadlock.
        synchronized (this){
            VideoFrame outFrame = null;
            long timeStamp = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
            // Either listener needs an RGB texture, so the OES input is converted once and the
            // result is shared by both listeners.
            if(null != frameListener || null != getStreamEventListener()) {
                int textureId = oes2rgbTexture(width, height, oesTextureId, transformMatrix);
                if (null != frameListener) {
                    outFrame = doProcessListener(width,height,textureId,transformMatrix,rotation,timeStamp);
                }
                if (null != getStreamEventListener()) {
                    if (null != outFrame) {
                        // 经过处理后 outFrame 中的 transformMatrix 是 Android 格式的，需要转换回 WebRTC 格式使用
                        float[] wTransformMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(((VideoFrame.TextureBuffer) outFrame.getBuffer()).getTransformMatrix());
                        // The event listener receives the frame listener's output: its size,
                        // texture id, rotation and timestamp replace the original values.
                        outFrame = doCaptureListener(outFrame.getBuffer().getWidth(),outFrame.getBuffer().getHeight()
                                ,((VideoFrame.TextureBuffer) outFrame.getBuffer()).getTextureId(),wTransformMatrix,outFrame.getRotation(),outFrame.getTimestampNs());
                    }else {
                        outFrame = doCaptureListener(width,height,textureId,transformMatrix,rotation,timeStamp);
                    }
                }
            } else {
                // With no listener the OES texture is passed through untouched, wrapped with the
                // matrix converted to Android form and the helper's handler and converter.
                VideoFrame.Buffer frameBuffer = new TextureBufferImpl(width, height,
                        VideoFrame.TextureBuffer.Type.OES, oesTextureId,
                        RendererCommon.convertMatrixToAndroidGraphicsMatrix(transformMatrix),
                        textureHelper.getHandler(), textureHelper.getYuvConverter(), null);
                outFrame = new VideoFrame(frameBuffer, rotation, timeStamp);
            }

            onFrameCaptured(outFrame);
        }
    }

    /**
     * 将 RGB 纹理交给外部帧监听处理，并把处理结果封装为 VideoFrame 返回
     */
    private VideoFrame doProcessListener(int width,int height,int textureId,float[] transformMatrix,int rotation,long timestamp) {
        RCRTCVideoFrame tempFrame;
        RCRTCVideoFrame inputFrame = new RCRTCVideoFrame(width, height, rotation, timestamp, textureId,
                RCRTCVideoFrame.Type.RGB, transformMatrix);

        // The listener must return a frame; its size, texture id, matrix and rotation replace the
        // input's.
        tempFrame = frameListener.processVideoFrame(inputFrame);

        // outFrame 使用的是 RGB 外部纹理，需要通过 TextureBuffer 封装一下才能传递到编码端
        VideoFrame.Buffer frameBuffer = new TextureBufferImpl(tempFrame.getWidth(), tempFrame.getHeight(),
                VideoFrame.TextureBuffer.Type.RGB, tempFrame.getTextureId(),
                RendererCommon.convertMatrixToAndroidGraphicsMatrix(tempFrame.getTransformMatrix()),
                textureHelper.getHandler(), textureHelper.getYuvConverter(), null);
        // Rotation comes from the listener's frame, but the timestamp stays the one passed in.
        return new VideoFrame(frameBuffer, tempFrame.getRotation(), timestamp);
    }

    /**
     * Works like doProcessListener, but sends the frame to the stream event listener's
     * onCaptureFrame together with this stream.
     */
    private VideoFrame doCaptureListener(int width,int height,int textureId,float[] transformMatrix,int rotation,long timestamp) {
        RCRTCVideoFrame tempFrame;
        RCRTCVideoFrame inputFrame = new RCRTCVideoFrame(width, height, rotation, timestamp, textureId,
                RCRTCVideoFrame.Type.RGB, transformMatrix);

        // The listener must return a frame; its fields, except the timestamp, build the buffer
        // handed on.
        tempFrame = getStreamEventListener().onCaptureFrame(this,inputFrame);

        // outFrame 使用的是 RGB 外部纹理，需要通过 TextureBuffer 封装一下才能传递到编码端
        VideoFrame.Buffer frameBuffer = new TextureBufferImpl(tempFrame.getWidth(), tempFrame.getHeight(),
                VideoFrame.TextureBuffer.Type.RGB, tempFrame.getTextureId(),
                RendererCommon.convertMatrixToAndroidGraphicsMatrix(tempFrame.getTransformMatrix()),
                textureHelper.getHandler(), textureHelper.getYuvConverter(), null);

        return new VideoFrame(frameBuffer, tempFrame.getRotation(), timestamp);
    }

    /**
     * NV21 counterpart of writeTexture: no texture conversion is needed, and the rotation is
     * replaced by each listener's output rotation in turn.
     */
    @Override
    public synchronized void writeYuvData(byte[] data, final int width, final int height, int rotation) {
        if (null == mVideoObserver) {
            FinLog.e(TAG, "videoObserver is null");
            return;
        }

        NV21Buffer frameBuffer = null;
        long timeStamp = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());

        // With no listeners the caller's byte array is wrapped directly as an NV21 buffer.
        if (null == frameListener && null == getStreamEventListener()) {
            frameBuffer = new NV21Buffer(data, width, height, null);
        } else {
            if(null != frameListener){
                RCRTCVideoFrame inFrame = new RCRTCVideoFrame(width, height, rotation, timeStamp, data);
                RCRTCVideoFrame outputFrame = frameListener.processVideoFrame(inFrame);
                frameBuffer = new NV21Buffer(outputFrame.getData(), outputFrame.getWidth(), outputFrame.getHeight(), null);
                rotation = outputFrame.getRotation();
            }

            if(null != getStreamEventListener()){
                if (null != frameListener) {
                    // When both listeners are set, the event listener sees the frame listener's
                    // bytes, size and rotation instead of the caller's.
                    RCRTCVideoFrame inFrame = new RCRTCVideoFrame(frameBuffer.getWidth(), frameBuffer.getHeight(), rotation, timeStamp, frameBuffer.getData());
                    RCRTCVideoFrame outputFrame = getStreamEventListener().onCaptureFrame(this,inFrame);
                    frameBuffer = new NV21Buffer(outputFrame.getData(), outputFrame.getWidth(), outputFrame.getHeight(), null);
                    rotation = outputFrame.getRotation();
                }else {
                    // Only the event listener is set here, so it gets the caller's original data.
                    RCRTCVideoFrame inFrame = new RCRTCVideoFrame(width, height, rotation, timeStamp, data);
                    RCRTCVideoFrame outputFrame = getStreamEventListener().onCaptureFrame(this,inFrame);
                    frameBuffer = new NV21Buffer(outputFrame.getData(), outputFrame.getWidth(), outputFrame.getHeight(), null);
                    rotation = outputFrame.getRotation();
                }
            }
        }
        // A single VideoFrame is built from whichever buffer and rotation the chain ended with.
        onFrameCaptured(new VideoFrame(frameBuffer,rotation,timeStamp));
    }

    /**
     * A null config is logged and ignored. A non-null config is logged through RCVideoConfigImpl,
     * so it must be that type, and it is applied to the source at once if a track exists.
     */
    @Override
    public void setVideoConfig(RCRTCVideoStreamConfig videoStreamConfig) {
        ReportUtil.appStatus(ReportUtil.TAG.SETVIDEOCONFIG,"streamTag|config", getTag(), videoStreamConfig == null ? "null":((RCVideoConfigImpl)videoStreamConfig).formatLogString());
        if (videoStreamConfig == null) {
            return;
        }
        this.videoStreamConfig = videoStreamConfig;
        adaptVideoSize();
    }

    /**
     * The filter is sized to each frame before drawing, so frames of changing size are rendered at
     * their own dimensions; the returned id is the filter's RGB output texture.
     */
    protected int oes2rgbTexture(int width, int height, int oesTexture, float[] transformMatrix) {
        if(null == rgbFilter) {
            rgbFilter = new OesToRgbFilter();
            rgbFilter.init();
        }
        if (null != rgbFilter) {
            rgbFilter.onSizeChanged(width, height);
            return rgbFilter.drawTexture(oesTexture, transformMatrix);
        }

        return oesTexture;
    }

    /**
     * Does nothing without a track; otherwise pushes the config's resolution and fps to the
     * source, passing height, width and fps in that order.
     */
    private void adaptVideoSize() {
        if(null == track){
            return;
        }
        VideoTrack videoTrack = (VideoTrack) track;
        videoTrack.getVideoSource().adaptOutputFormat(videoStreamConfig.getVideoResolution().getHeight(),
                videoStreamConfig.getVideoResolution().getWidth(),videoStreamConfig.getVideoFps().getFps());
    }

    @Override
    public RCRTCVideoStreamConfig getVideoConfig() {
        return videoStreamConfig;
    }

    @Override
    public int getWidth() {
        return videoStreamConfig.getVideoResolution().getWidth();
    }

    @Override
    public int getHeight() {
        return videoStreamConfig.getVideoResolution().getHeight();
    }

    @Override
    public int getMaxBitrate() {
        // The config's max rate is scaled by the fps multiplier and truncated to int, e.g. a
        // multiplier of 2 and a max rate of 500 give 1000.
        return (int) (getVideoFps().getMultiplier() * videoStreamConfig.getMaxRate());
    }

    @Override
    public int getMinBitrate() {
        // Scaled the same way as getMaxBitrate, using the min rate.
        return (int) (getVideoFps().getMultiplier() * videoStreamConfig.getMinRate());
    }

    @Override
    public RCRTCParamsType.RCRTCVideoFps getVideoFps() {
        return videoStreamConfig.getVideoFps();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public RCRTCStreamType getStreamType() {
        return mStreamType;
    }

    @Override
    public boolean isPreserved() {
        return false;
    }

    /**
     * Only the external source is told to start; frames flow once it writes through this consumer.
     */
    @Override
    public synchronized void start() {
        if(source!=null){
            source.onStart();
        }
    }

    @Override
    public synchronized void stop() {
        // The parent stream is stopped first, then the source is told to stop.
        super.stop();
        if(source!=null){
            source.onStop();
        }
    }

    @Override
    public void setVideoFrameListener(IRCRTCVideoOutputFrameListener listener) {
        frameListener = listener;
    }

    /**
     * Returns false for an invalid rect. An invalid rect with no logo clears the watermark. A
     * valid rect with a logo and an app context saves the bitmap as a PNG and records its size.
     * Without a logo or context the path and size are cleared. In each case the result is pushed
     * to the source if one exists.
     */
    @Override
    public boolean setWatermark(Bitmap logoIcon, RCRTCRect watermarkRect) {
        boolean ret = validateWatermarkParams(watermarkRect);
        if (!ret) {
            if (logoIcon != null) {
                RLog.d(TAG, "- setWatermark: ret:false, logoIcon != null");
                return false;
            }
            mWaterPath = "";
            mWaterWidth = 0;
            mWaterHeight = 0;
        } else {
            if (logoIcon != null && RTCEngineImpl.getInstance().getContext() != null) {
                // The logo is written to a cache directory, and the directory is created if it is
                // missing.
                File cachePath = RTCEngineImpl.getInstance().getContext().getExternalCacheDir();
                // With external storage unavailable there is no external cache; the app's own cache is used.
                if (cachePath == null) {
                    cachePath = RTCEngineImpl.getInstance().getContext().getCacheDir();
                }
                if (!cachePath.exists()) {
                    cachePath.mkdirs();
                }
                // The file name comes from the stream tag, so a tag of main gives a file named
                // main_rc_wm_logo.png in the cache directory.
                String outFilePath = String.format("%s/%s_rc_wm_logo.png", cachePath.getAbsolutePath(), getTag());
                ret = BitmapUtil.writeBitmapToFile(logoIcon, Bitmap.CompressFormat.PNG, 100, new File(outFilePath));

                if (ret) {
                    mWaterPath = outFilePath;
                    RLog.d(TAG, "- setWatermark(): logoIcon.width:" + logoIcon.getWidth() + ", logoIcon.height:" + logoIcon.getHeight());
                }

                // The rect and size are stored even when writing the file failed; the path then
                // keeps its previous value.
                mWaterRect = watermarkRect;
                mWaterWidth = logoIcon.getWidth();
                mWaterHeight = logoIcon.getHeight();
            } else {
                mWaterPath = "";
                mWaterWidth = 0;
                mWaterHeight = 0;
            }
        }

        if (mVideoSource != null) {
            // The rect passed in is applied here, not the stored mWaterRect.
            mVideoSource.initWatermarkEnv(mWaterPath, watermarkRect, mWaterWidth, mWaterHeight);
        }
        String desc = String.format("waterPath:%s, waterWidth:%d, waterHeight:%d", new Object[]{mWaterPath, mWaterWidth, mWaterHeight});
        Log.d(TAG, String.format("- setWatermark: ret:%b, desc:%s", new Object[]{ret, desc}));
        ReportUtil.appStatus(ReportUtil.TAG.SETWATERMARK,"status|result|desc","- setWatermark",ret,desc);
        return ret;
    }

    /**
     * The view is unbound from the track first, then the observer is cleared so further writes are
     * dropped. The helper, view, source, filter, watermark environment and pre-encode sink are
     * torn down next, and the cached logo file is deleted last.
     */
    @Override
    public synchronized void release() {
        onUnbindingSink(false);
        super.release();
        mVideoObserver = null;
        if (textureHelper != null) {
            textureHelper.dispose();
        }
        textureHelper = null;
        if (mVideoView != null)
        mVideoView.release();
        mVideoView = null;
        if(source!=null){
            source.onDispose();
        }
        // The filter is detached from the field before it is destroyed, so a texture write that
        // runs after this point creates a new filter instead of drawing with a destroyed one.
        OesToRgbFilter filter = rgbFilter;
        rgbFilter = null;
        if (filter != null) {
            filter.destroy();
        }
        source = null;


        if (mVideoSource != null) {
            mVideoSource.destroyWatermarkEnv();
            mVideoSource.removePreVideoEncodeSink(this);
        }

        if (!TextUtils.isEmpty(mWaterPath)) {
            File waterLogoFile = new File(mWaterPath);
            if (waterLogoFile.isFile() && waterLogoFile.exists()) {
                waterLogoFile.delete();
            }
        }
    }

    @Override
    public void onCapturerStarted(boolean success) {
        // The observer is read once into a local, so a concurrent release that clears the field
        // cannot cause a null dereference between the check and the call.
        VideoSourceObserver observer = mVideoObserver;
        if (observer != null)
        observer.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
        VideoSourceObserver observer = mVideoObserver;
        if (observer != null)
        observer.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        // Shared endpoint of all three write paths; frames are silently dropped once release has
        // cleared the observer.
        VideoSourceObserver observer = mVideoObserver;
        if (observer != null)
        observer.onFrameCaptured(frame);
    }
}
