// Stand-in for the WebRTC EGL wrapper: an EGL context handle without real GL.
package cn.rongcloud.rtc.core;

public interface EglBase {
    int[] CONFIG_RGBA = {0x3024, 8, 0x3023, 8, 0x3022, 8, 0x3021, 8, 0x3040, 4, 0x3038};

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
