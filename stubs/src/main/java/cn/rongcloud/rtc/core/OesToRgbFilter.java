// Stand-in for the media engine's OES-to-RGB GL filter: no GL here, the texture id is passed through.
package cn.rongcloud.rtc.core;

public class OesToRgbFilter {
    private boolean mInitialized;

    public void init() {
        mInitialized = true;
    }

    public void onSizeChanged(int width, int height) {
    }

    public int drawTexture(int oesTextureId, float[] transformMatrix) {
        return mInitialized ? oesTextureId : -1;
    }

    public void destroy() {
        mInitialized = false;
    }
}
