// Stand-in for the native WebRTC media track: an id and an enabled flag; a remote one receives from the media server.
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.mediaserver.LocalMediaServer;

public class MediaStreamTrack {
    private final String mId;
    protected volatile boolean mEnabled = true;

    public MediaStreamTrack(String id) {
        mId = id;
    }

    public String id() {
        return mId;
    }

    /**
     * Always true here, unlike WebRTC's native result.
     */
    public boolean setEnabled(boolean enable) {
        mEnabled = enable;
        return true;
    }

    // A remote track gets what the media server sends for uri (an answer's send line) until it is disposed.
    public void receive(String uri) {
        LocalMediaServer.receive(uri, this);
    }

    public void dispose() {
        LocalMediaServer.release(this);
    }
}
