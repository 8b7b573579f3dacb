package cn.rongcloud.rtc.engine.tools;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.engine.AudienceState;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.Map;

/**
 * The audience side's reader of the live room's chat-room KV (host resources, "cdn_uris").
 * Its parsing of the KV is still to be written.
 */
public class HandleChatRoomKVTools {
    private RCRoomImpl mRoom;
    private AudienceState mState;

    public HandleChatRoomKVTools(RCRoomImpl room, AudienceState state) {
        mRoom = room;
        mState = state;
    }

    public void handleChatRoomKVUpdate(String roomId, Map<String, String> kv) {
    }

    public void release() {
        mRoom = null;
        mState = null;
    }

    // The virtual live user owning the live-mix streams; its id is the stream id's user part.
    public static RCRTCRemoteUser createUserByMediaInfo(MediaResourceInfo info) {
        String streamId = info.getStreamId() == null ? "" : info.getStreamId();
        int cut = streamId.lastIndexOf('_');
        return new RCRemoteUserImpl(cut > 0 ? streamId.substring(0, cut) : streamId, "");
    }
}
