package cn.rongcloud.rtc.center;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCSwitchRoleDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.engine.RTCResultCallbackWrapper;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The local user of a room and its published streams, kept in step with the server's media info.
 */
public class RCLocalUserImpl {
    private final String mUserId;
    private volatile String mRole;
    /**
     * Copy-on-write, so updateMediaInfos can iterate while publishes and unpublishes add or remove
     * streams.
     */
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

    /** Set by a live-room role switch. */
    public void setRole(String role) {
        mRole = role;
    }

    /** Live broadcaster to audience: unpublishes everything and watches the live room instead. */
    public void switchToAudience(IRCRTCResultCallback callback) {
        RTCEngineImpl.getInstance().sendMessage(5060, new RTCResultCallbackWrapper(callback, ReportUtil.TAG.SWITCH_TO_AUDIENCE));
    }

    /** Live audience to broadcaster, then publishes streams (none: no live info in the answer). */
    public void switchToBroadcaster(List<RCRTCOutputStream> streams, IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo> callback) {
        // A null list becomes an empty one, so the message handler never receives null.
        RTCEngineImpl.getInstance().sendMessage(5064, streams == null ? new ArrayList<RCRTCOutputStream>() : streams, callback);
    }

    public RCRTCCameraOutputStream getDefaultVideoStream() {
        return RTCEngineImpl.getInstance().getDefaultVideoStream();
    }

    /** A copy: a negotiation adds or removes streams in it before the result is known. */
    public List<RCRTCOutputStream> getStreamsForInternal() {
        return new ArrayList<>(mStreams);
    }

    public void addPublishedStream(List<RCRTCOutputStream> streams) {
        // streams must not be null. Streams already held (by equals) are skipped.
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
                // The first info with the same media type and tag wins. A stream with no match
                // keeps its old info.
                if (info.getType() == stream.getMediaType() && TextUtils.equals(info.getTag(), stream.getTag())) {
                    ((RCOutputStreamImpl) stream).updateMediaInfo(info);
                    break;
                }
            }
        }
    }

    public void release() {
        // Only the stream list is cleared; user id and role stay.
        mStreams.clear();
    }
}
