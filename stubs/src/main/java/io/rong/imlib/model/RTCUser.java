// Stand-in for the IM client library's RTC room user: the user id and that user's key-values in the room.
package io.rong.imlib.model;

import java.util.Map;

public class RTCUser {
    private final String mUid;
    private final Map<String, String> mData;

    public RTCUser(String uid, Map<String, String> data) {
        mUid = uid;
        mData = data;
    }

    public String getUid() {
        return mUid;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
