package cn.rongcloud.rtc.api.stream;

/**
 * Format of a local video frame handed to frame listeners and the beauty plugin.
 */
public enum RCRTCVideoFrameType {
    /**
     * NV21, I420 and RGBA carry bytes; OES and TEXTURE2D carry a GL texture.
     */
    NV21,
    OES,
    TEXTURE2D,
    I420,
    RGBA
}
