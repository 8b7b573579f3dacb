// Stand-in for the WebRTC media constraints: a plain list of key/value options.
package cn.rongcloud.rtc.core;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /**
     * Pairs compare by identity here; WebRTC's KeyValuePair compares key and value.
     */
    public static class KeyValuePair {
        private final String mKey;
        private final String mValue;

        public KeyValuePair(String key, String value) {
            mKey = key;
            mValue = value;
        }

        public String getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mKey + ": " + mValue;
        }
    }

    @Override
    public String toString() {
        return "mandatory: " + mandatory;
    }
}
