package cn.rongcloud.rtc.base;

/**
 * Selects room attributes or the local user's attributes.
 */
public enum RCAttributeType {
    /**
     * getValue gives 1 for room attributes and 2 for user attributes.
     */
    ROOM(1),
    USER(2);

    private final int mValue;

    RCAttributeType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
