package cn.rongcloud.rtc.plugin.player;

import cn.rongcloud.rtc.api.stream.view.RCRTCBaseView;

/** CDN (RTMP) live player plugin used by audience members; renders into the CDN stream's view. */
public interface IPlayer {

    /**
     * The outcome arrives through the listener, as it does for restore and switchPlaybackAddress.
     */
    void prepare(String url, RCRTCBaseView view, int fps, int option, IPlayerPrepareListener listener);

    void start();

    void pause();

    /** Reconnects to url, or to the current address when url is null. */
    void restore(String url, IPlayerPrepareListener listener);

    void switchPlaybackAddress(String url, int fps, IPlayerPrepareListener listener);

    void release();

    void quitLooper();
}
