/*
 * Runs a dedicated HandlerThread, an EGL context created from a shared one, and a single YUV
 * converter that callers reach through the getters. create builds all three at once. dispose
 * releases the EGL context first and then stops the thread.
 */
package cn.rongcloud.rtc.api.stream;

import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.YuvConverter;

/**
 * A thread with its own EGL context (shared with the engine's) on which texture frames are wrapped and
 * converted to YUV.
 */
public class RCRTCSurfaceTextureHelper {
    private final HandlerThread mThread;
    private final Handler mHandler;
    private final EglBase mEglBase;
    private final YuvConverter mYuvConverter = new YuvConverter();

    /**
     * The thread must be started before getLooper, which returns null for a thread that has not
     * started; the EGL context is created on the calling thread, not on the new one.
     */
    private RCRTCSurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        mThread = new HandlerThread(threadName);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mEglBase = EglBase.create(sharedContext, EglBase.CONFIG_RGBA);
    }

    public static RCRTCSurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new RCRTCSurfaceTextureHelper(threadName, sharedContext);
    }

    public Handler getHandler() {
        return mHandler;
    }

    public YuvConverter getYuvConverter() {
        return mYuvConverter;
    }

    /**
     * quitSafely still runs messages already due but drops ones scheduled for later, so work
     * posted after this point may never run.
     */
    public void dispose() {
        mEglBase.release();
        mThread.quitSafely();
    }
}
