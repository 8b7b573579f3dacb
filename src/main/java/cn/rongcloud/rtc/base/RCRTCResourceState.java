package cn.rongcloud.rtc.base;

/**
 * The mute state of a published stream; anything but NORMAL counts as muted.
 */
public enum RCRTCResourceState {
    NORMAL(0),
    DISABLED(1);

    private final int mValue;

    RCRTCResourceState(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
