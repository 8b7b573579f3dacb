package cn.rongcloud.rtc.utils;

/**
 * A temporary capture file of the camera stream; it holds no data.
 */
public class TempFile {
}
