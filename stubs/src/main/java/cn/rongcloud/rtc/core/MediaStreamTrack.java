// Stand-in for the native WebRTC media track: an id and an enabled flag.
package cn.rongcloud.rtc.core;

public class MediaStreamTrack {
    private final String mId;
    protected volatile boolean mEnabled = true;

    public MediaStreamTrack(String id) {
        mId = id;
    }

    public String id() {
        return mId;
    }

    public boolean setEnabled(boolean enable) {
        mEnabled = enable;
        return true;
    }
}
