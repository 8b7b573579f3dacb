package cn.rongcloud.rtc.base;

/**
 * Events of the local video capture, passed to the engine event listener.
 */
public enum RCRTCVideoEventCode {
    CAMERA_OPENED,
    CAMERA_OPEN_FAILED,
    CAMERA_DISCONNECTED,
    CAMERA_CLOSED
}
