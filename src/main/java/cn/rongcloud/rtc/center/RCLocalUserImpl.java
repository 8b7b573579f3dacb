package cn.rongcloud.rtc.center;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local user of a room and its published streams, kept in step with the server's media info.
 */
public class RCLocalUserImpl {
    private final String mUserId;
    private final String mRole;
    private final List<RCRTCOutputStream> mStreams = new CopyOnWriteArrayList<>();

    /** role: the live role sent to the media server, or null. */
    public RCLocalUserImpl(String userId, String role) {
        mUserId = userId;
        mRole = role;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getRole() {
        return mRole;
    }

    public RCRTCCameraOutputStream getDefaultVideoStream() {
        return RTCEngineImpl.getInstance().getDefaultVideoStream();
    }

    /** A copy: a negotiation adds or removes streams in it before the result is known. */
    public List<RCRTCOutputStream> getStreamsForInternal() {
        return new ArrayList<>(mStreams);
    }

    public void addPublishedStream(List<RCRTCOutputStream> streams) {
        for (RCRTCOutputStream stream : streams) {
            if (!mStreams.contains(stream)) {
                mStreams.add(stream);
            }
        }
    }

    public void removePublishedStream(RCRTCOutputStream stream) {
        mStreams.remove(stream);
    }

    /** Gives each published stream the server info with its media type and tag. */
    public void updateMediaInfos(List<MediaResourceInfo> infos) {
        if (infos == null) {
            return;
        }
        for (RCRTCOutputStream stream : mStreams) {
            for (MediaResourceInfo info : infos) {
                if (info.getType() == stream.getMediaType() && TextUtils.equals(info.getTag(), stream.getTag())) {
                    ((RCOutputStreamImpl) stream).updateMediaInfo(info);
                    break;
                }
            }
        }
    }

    public void release() {
        mStreams.clear();
    }
}
