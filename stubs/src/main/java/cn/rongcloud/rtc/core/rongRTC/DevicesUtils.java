// Stand-in for the media engine's device settings: there is no native playout device whose mode it could set.
package cn.rongcloud.rtc.core.rongRTC;

public class DevicesUtils {
    public enum AudioPlayMode { MUSIC, SPEECH }

    public static void setPlayMode(AudioPlayMode mode) {
    }
}
