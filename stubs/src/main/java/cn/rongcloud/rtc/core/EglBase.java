// Stand-in for the WebRTC EGL wrapper: an EGL context handle without real GL.
package cn.rongcloud.rtc.core;

import android.opengl.EGL14;

public interface EglBase {
    int[] CONFIG_RGBA = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};

    interface Context {
    }

    static EglBase create() {
        return new EglBase14();
    }

    // Nothing is shared without real GL.
    static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase14();
    }

    Context getEglBaseContext();

    void createDummyPbufferSurface();

    void makeCurrent();

    void release();
}
