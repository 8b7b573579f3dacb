package cn.rongcloud.rtc.audioroute;

/** The current audio output route. */
public enum RCAudioRouteType {
    /**
     * HEADSET is a wired headset; HEADSET_BLUETOOTH is a Bluetooth SCO link.
     */
    SPEAKER_PHONE,
    EARPIECE,
    HEADSET,
    HEADSET_BLUETOOTH
}
