package cn.rongcloud.rtc.base;

/**
 * The engine's connection to the room, reported to the engine event listener.
 */
public enum RCRTCConnectionState {
    CONNECTED,
    RECONNECTING,
    DISCONNECTED
}
