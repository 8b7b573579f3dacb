package cn.rongcloud.rtc.engine.tools;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCRTCCDNInputStreamImpl;
import cn.rongcloud.rtc.engine.AudienceState;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The audience side's reader of the live room's key-values: "mcu_uris" (the live mix's media infos,
 * set by the media server) and "cdn_uris" (the CDN pull address, set by a broadcaster). Both become
 * streams of the room's virtual live user; what comes and goes is announced to the room listener.
 */
public class HandleChatRoomKVTools {
    private static final String TAG = "HandleChatRoomKVTools";
    private RCRoomImpl mRoom;
    private AudienceState mState;

    public HandleChatRoomKVTools(RCRoomImpl room, AudienceState state) {
        mRoom = room;
        mState = state;
    }

    /**
     * Does nothing after release, for a null map, or for another room's key-values.
     */
    public void handleChatRoomKVUpdate(String roomId, Map<String, String> kv) {
        RCRoomImpl room = mRoom;
        if (room == null || kv == null || !TextUtils.equals(roomId, room.getRoomId())) {
            return;
        }
        RCRemoteUserImpl liveUser = (RCRemoteUserImpl) room.getVirtualLiveUser();
        if (liveUser == null) {
            // The live mix's stream ids are "<roomId>_<tag>".
            liveUser = new RCRemoteUserImpl(roomId, "");
        }
        // The snapshot the change is measured against: streams not in it count as added.
        List<RCRTCInputStream> before = liveUser.getStreams();
        RCRemoteUserImpl.changeRemoteUsers(liveUser, kv.get("mcu_uris"));
        // A stream the live mix no longer has was unpublished.
        RCRemoteUserImpl mix = RCRemoteUserImpl.parseRemoteUsers(roomId, kv.get("mcu_uris"));
        List<RCRTCInputStream> removed = new ArrayList<>();
        RCRTCCDNInputStreamImpl oldCDN = null;
        // The CDN stream is not part of the live mix, so it is set aside and checked against
        // "cdn_uris" instead.
        for (RCRTCInputStream stream : before) {
            if (stream instanceof RCRTCCDNInputStream) {
                oldCDN = (RCRTCCDNInputStreamImpl) stream;
            } else if (mix.getStream(stream.getTag(), stream.getMediaType()) == null) {
                liveUser.removeStream(stream.getStreamId(), stream.getMediaType());
                removed.add(stream);
            }
        }
        JSONObject cdn = null;
        try {
            // Only the first entry counts, and only with enableInnerCDN set. An empty or missing
            // value means no CDN.
            JSONArray array = new JSONArray(TextUtils.isEmpty(kv.get("cdn_uris")) ? "[]" : kv.get("cdn_uris"));
            cdn = array.length() > 0 && array.getJSONObject(0).optBoolean("enableInnerCDN") ? array.getJSONObject(0) : null;
        } catch (JSONException e) {
            FinLog.e(TAG, "bad cdn_uris: " + kv.get("cdn_uris"));
        }
        String cdnServer = cdn == null ? "" : cdn.optString("url");
        // A changed or cleared address replaces the stream; the old one is announced as
        // unpublished here, apart from the listing below.
        if (oldCDN != null && !TextUtils.equals(oldCDN.getCDNServer(), cdnServer)) {
            liveUser.removeCDNStream();
            room.getEventsListener().onUnpublishCDNStream(oldCDN);
            oldCDN = null;
        }
        // cdn is non-null here, since cdnServer is only non-empty when cdn is set.
        if (oldCDN == null && !TextUtils.isEmpty(cdnServer)) {
            liveUser.addStream(new RCRTCCDNInputStreamImpl(cdnServer, room.getRoomType(), roomId, null, null,
                    cdn.optBoolean("pull_safe"), 0, 0));
        }
        List<RCRTCInputStream> added = liveUser.getStreams();
        added.removeAll(before);
        // The user is stored only once it holds a stream.
        if (!liveUser.getStreams().isEmpty()) {
            room.setVirtualLiveUser(liveUser);
        }
        if (!added.isEmpty()) {
            room.getEventsListener().onRemoteUserPublishResource(liveUser, added);
        }
        if (!removed.isEmpty()) {
            room.getEventsListener().onRemoteUserUnpublishResource(liveUser, removed);
        }
    }

    /**
     * Later key-value updates are ignored from now on.
     */
    public void release() {
        mRoom = null;
        mState = null;
    }

    // The virtual live user owning the live-mix streams; its id is the stream id's user part.
    public static RCRTCRemoteUser createUserByMediaInfo(MediaResourceInfo info) {
        // Cuts at the last underscore: "r1_a_b" gives user "r1_a". An id with no underscore, or
        // only a leading one, is used whole.
        String streamId = info.getStreamId() == null ? "" : info.getStreamId();
        int cut = streamId.lastIndexOf('_');
        return new RCRemoteUserImpl(cut > 0 ? streamId.substring(0, cut) : streamId, "");
    }
}
