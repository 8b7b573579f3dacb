package cn.rongcloud.rtc.base;

/**
 * The simulcast layer of a video stream; the value is sent to the media server as "simulcast".
 */
public enum RCRTCStreamType {
    NORMAL(1),
    TINY(2);

    private final int mValue;

    RCRTCStreamType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /** Unknown values (such as -1, "no simulcast") give NORMAL. */
    public static RCRTCStreamType valueOf(int value) {
        // This overloads the enum's valueOf(String). Only 2 maps to TINY, so -1, 0 and any other
        // value give NORMAL.
        return value == TINY.mValue ? TINY : NORMAL;
    }
}
