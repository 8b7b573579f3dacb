package cn.rongcloud.rtc.utils;

/**
 * Placeholder for a temporary capture file; nothing uses it yet.
 */
public class TempFile {
}
