/*
 * Passed to IPlayer's prepare, restore and switchPlaybackAddress to receive their outcome.
 */
package cn.rongcloud.rtc.plugin.player;

public interface IPlayerPrepareListener {

    void onCompletion();

    void onError();
}
