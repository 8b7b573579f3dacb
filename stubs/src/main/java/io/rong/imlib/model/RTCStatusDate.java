// Stand-in for the IM client library's RTC status entry: one key-value of an RTC room or room user.
package io.rong.imlib.model;

public class RTCStatusDate {
    private final String mKey;
    private final String mValue;

    public RTCStatusDate(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public String getValue() {
        return mValue;
    }
}
