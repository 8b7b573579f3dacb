// Stand-in for the media engine's device settings: the playout mode used when the playout track is rebuilt.
package cn.rongcloud.rtc.core.rongRTC;

public class DevicesUtils {
    public enum AudioPlayMode { MUSIC, SPEECH }

    private static volatile AudioPlayMode sPlayMode = AudioPlayMode.SPEECH;

    public static void setPlayMode(AudioPlayMode mode) {
        sPlayMode = mode;
    }

    public static AudioPlayMode getPlayMode() {
        return sPlayMode;
    }
}
