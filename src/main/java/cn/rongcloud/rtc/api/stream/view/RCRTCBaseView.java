package cn.rongcloud.rtc.api.stream.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

/**
 * The view a stream renders into: a stream inits it with the engine's EGL context and adds it as a sink
 * of its video track. It keeps the last frame it got; its first frame of a remote stream is told to the engine.
 */
public abstract class RCRTCBaseView extends FrameLayout implements VideoSink {
    private EglBase mEglBase;
    private RCRTCStream mStream;
    private VideoFrame mLastFrame;
    /**
     * Volatile because the mirror flag is written from any thread without taking the view's lock.
     */
    private volatile boolean mMirror;

    public RCRTCBaseView(Context context) {
        super(context);
    }

    public RCRTCBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // A stream may init the view again when its track changes; the first EGL context is kept.
    public synchronized void init(EglBase.Context sharedContext, RCRTCStream stream) {
        if (mEglBase == null) {
            mEglBase = EglBase.create(sharedContext, EglBase.CONFIG_RGBA);
        }
        mStream = stream;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        // Only a remote stream's first frame after init or release is reported. The lock stops two
        // threads from both seeing null.
        if (mLastFrame == null && mStream instanceof RCInputStreamImpl) {
            RTCEngineImpl.getInstance().onFirstFrameRendered(((RCInputStreamImpl) mStream).getUserId(), mStream.getTag(),
                    frame.getBuffer().getWidth(), frame.getBuffer().getHeight());
        }
        // The new buffer is retained before the old one is released. If both frames share a
        // buffer, its count never reaches zero in between.
        frame.getBuffer().retain();
        if (mLastFrame != null) {
            mLastFrame.getBuffer().release();
        }
        mLastFrame = frame;
        // postInvalidate may be called off the UI thread, unlike invalidate.
        postInvalidate();
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    // The preview mirror set by the camera stream.
    public void setMirrorInternal(boolean mirror) {
        mMirror = mirror;
    }

    /**
     * After release, the next init creates a fresh EGL context and the next remote frame is
     * reported again.
     */
    public synchronized void release() {
        if (mLastFrame != null) {
            mLastFrame.getBuffer().release();
            mLastFrame = null;
        }
        if (mEglBase != null) {
            mEglBase.release();
            mEglBase = null;
        }
        mStream = null;
    }
}
