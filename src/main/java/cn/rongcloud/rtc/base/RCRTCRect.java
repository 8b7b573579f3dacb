package cn.rongcloud.rtc.base;

/**
 * A rectangle normalised to the frame size (all values in [0, 1]), used to place a watermark.
 */
public class RCRTCRect {
    /**
     * Plain fields with no clamping, so values outside [0, 1] are stored as given.
     */
    public float x;
    public float y;
    public float width;
    public float height;
}
