// Stand-in for the CDN (RTMP) live player plugin: keeps the address, view, fps and play state; decodes nothing.
package cn.rongcloud.rtc.media.player.api;

import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;
import cn.rongcloud.rtc.plugin.player.IPlayer;
import cn.rongcloud.rtc.plugin.player.IPlayerPrepareListener;

public class ImplPlayer implements IPlayer {
    private volatile String mUrl;
    private volatile int mFps;
    private volatile boolean mPlaying;

    @Override
    public void prepare(String url, RCRTCBaseView view, int fps, int option, IPlayerPrepareListener listener) {
        open(url, fps, listener);
    }

    @Override
    public void start() {
        mPlaying = mUrl != null;
    }

    @Override
    public void pause() {
        mPlaying = false;
    }

    @Override
    public void restore(String url, IPlayerPrepareListener listener) {
        open(url == null ? mUrl : url, mFps, listener);
        start();
    }

    @Override
    public void switchPlaybackAddress(String url, int fps, IPlayerPrepareListener listener) {
        open(url, fps, listener);
    }

    @Override
    public void release() {
        mPlaying = false;
        mUrl = null;
    }

    @Override
    public void quitLooper() {
    }

    /** Test side: the address opened last and whether it plays. */
    public String getUrl() {
        return mUrl;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    private void open(String url, int fps, IPlayerPrepareListener listener) {
        mUrl = url;
        mFps = fps;
        if (url == null || url.isEmpty()) {
            listener.onError();
        } else {
            listener.onCompletion();
        }
    }
}
