// Stand-in for the WebRTC EGL14 wrapper: a context object with create/release and no real GL.
package cn.rongcloud.rtc.core;

import android.opengl.EGLContext;

public class EglBase14 implements EglBase {
    private final Context mContext = new Context();
    private boolean mHasSurface;
    private boolean mReleased;

    public static class Context implements EglBase.Context {
        // No EGL display exists here, so there is no raw context to hand out.
        public EGLContext getEglContext() {
            return null;
        }
    }

    @Override
    public Context getEglBaseContext() {
        return mContext;
    }

    @Override
    public void createDummyPbufferSurface() {
        checkNotReleased();
        mHasSurface = true;
    }

    @Override
    public void makeCurrent() {
        checkNotReleased();
        if (!mHasSurface) {
            throw new RuntimeException("No EGLSurface - can't make current");
        }
    }

    @Override
    public void release() {
        // Unlike WebRTC, a second release does not throw here.
        mReleased = true;
        mHasSurface = false;
    }

    private void checkNotReleased() {
        if (mReleased) {
            throw new CreateEglContextException("This object has been released");
        }
    }
}
