package cn.rongcloud.rtc.base;

/**
 * Events of the local audio capture, passed to the engine event listener.
 */
public enum RCRTCAudioEventCode {
    RECORD_STARTED,
    RECORD_START_FAILED,
    RECORD_ERROR,
    RECORD_STOPPED
}
