/*
 * Attaches a remote video track to an optional render view and an optional frame listener, and
 * keeps both attached as the view, track or listener changes. Each change first detaches sinks
 * from the current track, then stores the new value, then attaches sinks again, so removals always
 * reach the track that held them. View attachment runs on the UI thread through the engine, and
 * the runnable reads the track and view current at that moment. The inner sink copies each frame
 * into a listener-facing frame, turning texture frames into RGB textures through GL resources that
 * it creates on first use and that release() frees.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoInputFrameListener;
import cn.rongcloud.rtc.api.callback.RCRTCVideoInputStreamEventListener;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRemoteVideoFrame;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.CreateEglContextException;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.OesToRgbFilter;
import cn.rongcloud.rtc.core.TextureBufferImpl;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.IRemoteVideoStreamResource;

import java.nio.ByteBuffer;

public class RCVideoInputStreamImpl extends RCInputStreamImpl implements RCRTCVideoInputStream, IRemoteVideoStreamResource {
    private static final String TAG = "RCVideoInputStreamImpl";

    private RCRTCBaseView mVideoView;
    /**
     * Defaults to TINY until setStreamType is called; only stored and returned here.
     */
    private RCRTCStreamType mStreamType = RCRTCStreamType.TINY;
    private IRCRTCVideoInputFrameListener inputFrameListener;
    private SwapFrameSink swapFrameSink;
    /**
     * toRgbFilter and eglBase start null, are created by the sink on its first texture frame, and
     * are destroyed in release().
     */
    private OesToRgbFilter toRgbFilter;
    private EglBase eglBase = null;
    private RCRTCVideoInputStreamEventListener eventListener;

    public RCVideoInputStreamImpl(String userId, String tag, String streamId, String uri) {
        super(userId, tag, RCRTCMediaType.VIDEO, streamId, uri);
        swapFrameSink = new SwapFrameSink();
    }

    public RCVideoInputStreamImpl(String userId, String tag, String streamId) {
        super(userId, tag, RCRTCMediaType.VIDEO, streamId, "");
        swapFrameSink = new SwapFrameSink();
    }

    public RCVideoInputStreamImpl(String userId, MediaResourceInfo mediaResourceInfo) {
        super(userId, mediaResourceInfo.getTag(), RCRTCMediaType.VIDEO, mediaResourceInfo.getStreamId(), mediaResourceInfo.getUri());
        swapFrameSink = new SwapFrameSink();
        // Carries the announced resource state over from the resource info, which the other
        // constructors leave at the base default.
        setResourceState(mediaResourceInfo.getRCRTCResourceState());
    }

    @Override
    public synchronized void setVideoView(RCRTCBaseView videoView) {
        ReportUtil.appStatus(ReportUtil.TAG.SETVIDEOVIEW, "streamId|view", streamId, RongRTCUtils.getObjectHashCode(videoView));
        // Unbinding must run before mVideoView is reassigned because onUnbindingSink reads the old
        // view from that field; passing true releases the replaced view on the UI thread.
        onUnbindingSink(true);
        mVideoView = videoView;
        onBindingSink();
    }


    @Override
    public void setStreamEventListener(RCRTCVideoInputStreamEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public RCRTCVideoInputStreamEventListener getStreamEventListener() {
        return eventListener;
    }


    /**
     * 移除之前的view
     * @param release 是否在UI线程释放该view
     */
    private synchronized void onUnbindingSink(final boolean release) {
        final RCRTCBaseView videoView = mVideoView;
        // Does nothing without a VideoTrack, so calling it twice is harmless. The frame listener's
        // sink leaves the track even when no view is bound.
        if (null == track || !(track instanceof VideoTrack)) {
            return;
        }
        // The frame sink is removed before the early return for a null view so that setTrack and
        // release also detach it from the old track.
        onRemoveSink(swapFrameSink);
        if (videoView == null) {
            return;
        }
        ReportUtil.libTask(ReportUtil.TAG.UNBINDINGSINK, "streamId|trackId|videoView",
                streamId, getTrackId(), RongRTCUtils.getObjectHashCode(videoView));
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

    /**
     * 设置新的view
     */
    private synchronized void onBindingSink() {
        final RCRTCBaseView videoView = mVideoView;
        final MediaStreamTrack track = this.track;
        // Returns silently when no VideoTrack or view is set; setTrack or setVideoView calls this
        // again later, so the view is attached once both exist.
        if (track == null || !(track instanceof VideoTrack) || videoView == null) {
            return;
        }
        ReportUtil.libTask(ReportUtil.TAG.SETREMOTERENDERVIEW, "trackId|viewIdentity",
                track.id(), videoView.hashCode());

        RTCEngineImpl.getInstance().postUIThread(new Runnable() {
            @Override
            public void run() {
                // 在UI线程执行时重新读取当前的track和view
                MediaStreamTrack track = RCVideoInputStreamImpl.this.track;
                RCRTCBaseView videoView = RCVideoInputStreamImpl.this.mVideoView;
                if (track != null && videoView != null) {
                    // Prepares the view with the engine's shared EGL context and this stream as
                    // its resource before it is added as a sink.
                    videoView.init(RTCEngineImpl.getInstance().getEglBaseContext(),RCVideoInputStreamImpl.this);
                    try {
                        ((VideoTrack) track).addSink(videoView);
                        ((VideoTrack) track).addSink(swapFrameSink);
                        ReportUtil.libRes(ReportUtil.TAG.SETREMOTERENDERVIEW, "trackId|viewIdentity",
                                track.id(), videoView.hashCode());
                    } catch (Exception e) {
                        // Sink errors are reported with UnknownError and logged, not rethrown.
                        ReportUtil.libError(ReportUtil.TAG.SETREMOTERENDERVIEW, "code|desc",
                                RTCErrorCode.UnknownError.getValue(), e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    ReportUtil.appError(ReportUtil.TAG.SETREMOTERENDERVIEW, "code|desc", new Object[]{
                            RTCErrorCode.UnknownError.getValue(),
                            "RCRTCVideoView or MediaStreamTrack is Null"
                    });
                }

            }
        });
    }

    @Override
    public void setTrack(MediaStreamTrack track) {
        // Passes false because the view stays in use and is rebound to the new track; the unbind
        // must come before super.setTrack so sinks leave the old track.
        onUnbindingSink(false);
        super.setTrack(track);
        onBindingSink();
        // Attaches the frame sink at once on the calling thread when a listener exists, without
        // waiting for the posted view binding.
        if (inputFrameListener != null && track != null) {
            ((VideoTrack) track).addSink(swapFrameSink);
        }
    }

    private void onRemoveSink(VideoSink sink) {
        // A null track or sink is logged and ignored rather than treated as an error.
        if (null == track || sink == null) {
            FinLog.e(TAG, "onRemoveSink track or sink is Null");
            return;
        }
        // Removal failures from the track are printed and swallowed, so unbinding always goes on
        // to the next steps.
        try {
            ((VideoTrack) track).removeSink(sink);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    @Override
    public synchronized RCRTCBaseView getVideoView() {
        return mVideoView;
    }

    @Override
    public void setStreamType(RCRTCStreamType type) {
        mStreamType = type;
    }

    @Override
    public RCRTCStreamType getStreamType() {
        return mStreamType;
    }

    @Override
    public void setVideoFrameListener(IRCRTCVideoInputFrameListener frameListener) {
        this.inputFrameListener = frameListener;
        // With no track the listener is only stored; setTrack attaches the sink later if the
        // listener is still non-null.
        if (track == null)
            return;
        // The cast assumes the current track is a VideoTrack, unlike the instanceof checks in the
        // binding methods.
        if (null != frameListener) {
            ((VideoTrack) track).addSink(swapFrameSink);
        } else {
            ((VideoTrack) track).removeSink(swapFrameSink);
        }
    }

    @Override
    public void release() {
        // Unbinds without posting a release, since the view is released directly on the calling
        // thread a few lines below.
        onUnbindingSink(false);
        super.release();
        if (mVideoView != null) {
            mVideoView.release();
        }
        mVideoView = null;
        // The filter is destroyed before its EGL context is released.
        if (toRgbFilter != null) {
            toRgbFilter.destroy();
            toRgbFilter = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    /**
     * Receives every frame of the track while attached and hands a wrapped copy to the current
     * listener; it does nothing if the listener has been cleared.
     */
    class SwapFrameSink implements VideoSink {

        /**
         * The previous I420 buffer and three direct buffers are kept between frames so plane
         * storage is reused while the frame layout stays the same.
         */
        private VideoFrame.I420Buffer preI420Buffer;
        private ByteBuffer i420YData;
        private ByteBuffer i420UData;
        private ByteBuffer i420VData;

        @Override
        public void onFrame(VideoFrame frame) {
            // Reads the listener field once so a concurrent clear cannot cause a null call partway
            // through the frame.
            IRCRTCVideoInputFrameListener listener = inputFrameListener;
            if (listener != null) {
                if (frame.getBuffer() instanceof VideoFrame.TextureBuffer) {
                    TextureBufferImpl buffer = (TextureBufferImpl)frame.getBuffer() ;
                    if(toRgbFilter == null) {
                        try {
                            // Builds an offscreen RGBA context sharing the engine's EGL context
                            // and makes it current, giving the filter a GL context on the sink's
                            // thread.
                            eglBase = EglBase.create(RTCEngineImpl.getInstance().getEglBaseContext(), EglBase.CONFIG_RGBA);
                            eglBase.createDummyPbufferSurface();
                            eglBase.makeCurrent();
                        } catch (CreateEglContextException e) {
                            e.printStackTrace();
                            // create() itself may have thrown, leaving no context to release.
                            if (eglBase != null) {
                                eglBase.release();
                                eglBase = null;
                            }
                        }
                        toRgbFilter = new OesToRgbFilter();
                        toRgbFilter.init();
                    }
                    // Resizes the filter to each frame, so a resolution change needs no
                    // reallocation here.
                    toRgbFilter.onSizeChanged(buffer.getWidth(), buffer.getHeight());
                    // Draws the source texture with its original matrix and returns the id of the
                    // converted 2D texture.
                    int textureId = toRgbFilter.drawTexture(buffer.getTextureId(), buffer.getOriginalMatrix());
                    // The wrapper carries both the transform and original matrices so the listener
                    // can apply orientation itself.
                    RCRTCRemoteVideoFrame.RTCRGBTextureBuffer rgbBuffer = new RCRTCRemoteVideoFrame.RTCRGBTextureBuffer(textureId, buffer.getTransformMatrix(), buffer.getOriginalMatrix() , buffer.getWidth(), buffer.getHeight());
                    listener.onFrame(new RCRTCRemoteVideoFrame(frame,rgbBuffer, RCRTCRemoteVideoFrame.RCRTCVideoFrameType.TEXTURE_2D));
                } else if (frame.getBuffer() instanceof VideoFrame.I420Buffer){
                    VideoFrame.I420Buffer i420Buffer = (VideoFrame.I420Buffer) frame.getBuffer();
                    // Reallocates when size or any stride differs; for example, repeated 640x480
                    // frames with strides 640/320/320 reuse the buffers, while a switch to
                    // 1280x720 allocates new ones.
                    if (preI420Buffer == null ||
                            preI420Buffer.getWidth() != i420Buffer.getWidth() ||
                            preI420Buffer.getHeight() != i420Buffer.getHeight() ||
                            preI420Buffer.getStrideY() != i420Buffer.getStrideY() ||
                            preI420Buffer.getStrideU() != i420Buffer.getStrideU() ||
                            preI420Buffer.getStrideV() != i420Buffer.getStrideV()) {
                        // Each plane is sized from the source plane's limit, so the copy below
                        // fits as long as the layout check above holds.
                        i420YData = ByteBuffer.allocateDirect(i420Buffer.getDataY().limit());
                        i420UData = ByteBuffer.allocateDirect(i420Buffer.getDataU().limit());
                        i420VData = ByteBuffer.allocateDirect(i420Buffer.getDataV().limit());
                    }

                    // clear() resets position and limit so each put writes from the start of the
                    // reused buffer.
                    i420YData.clear();
                    i420YData.put(i420Buffer.getDataY());
                    i420UData.clear();
                    i420UData.put(i420Buffer.getDataU());
                    i420VData.clear();
                    i420VData.put(i420Buffer.getDataV());

                    // Kept only for the layout comparison on the next frame.
                    preI420Buffer = i420Buffer;
                    RCRTCRemoteVideoFrame i420Frame = new RCRTCRemoteVideoFrame(frame, i420YData, i420UData, i420VData);
                    listener.onFrame(i420Frame);
                } else {
                    // Other buffer types are passed through inside the frame wrapper without
                    // copying.
                    listener.onFrame(new RCRTCRemoteVideoFrame(frame));
                }
            }
        }
    }

}
