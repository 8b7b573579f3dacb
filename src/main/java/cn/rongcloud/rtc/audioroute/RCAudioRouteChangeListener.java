/*
 * Receives the new audio output route each time it changes.
 */
package cn.rongcloud.rtc.audioroute;

public interface RCAudioRouteChangeListener {
    void onAudioRouteChanged(RCAudioRouteType currentType);
}
