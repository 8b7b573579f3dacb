/*
 * Tags each stream kind with an integer code (0 audio, 1 video, 2 application) and a lowercase
 * text name.
 */
package cn.rongcloud.rtc.base;

/**
 * The kind of a stream or track.
 */
public enum RCRTCMediaType {
    AUDIO(0, "audio"),
    VIDEO(1, "video"),
    APPLICATION(2, "application");

    private final int mValue;
    private final String mDescription;

    RCRTCMediaType(int value, String description) {
        mValue = value;
        mDescription = description;
    }

    public int getValue() {
        return mValue;
    }

    public String getDescription() {
        return mDescription;
    }
}
