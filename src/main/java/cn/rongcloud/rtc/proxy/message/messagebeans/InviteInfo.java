/*
 * Holds one cross-room invitation, fixed at construction, and renders it as the JSON text that
 * invitation signalling carries. That text has the seven fields plus the app's extra text, each
 * under a fixed key. Only the inviter's room id and user id are read back through getters.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cross-room invitation: who invites whom, from which room to which, with timeout (s) and auto-mix.
 */
public class InviteInfo {
    private final String mInviteeRoomId;
    private final String mInviteeUserId;
    /**
     * Seconds, written out as given; nothing here checks its range, so 0 or a negative value is
     * sent as it is.
     */
    private final int mTimeout;
    private final String mInviteSessionId;
    private final String mInviterRoomId;
    private final String mInviterUserId;
    private final boolean mAutoMix;

    public InviteInfo(String inviteeRoomId, String inviteeUserId, int timeout, String inviteSessionId,
                      String inviterRoomId, String inviterUserId, boolean autoMix) {
        mInviteeRoomId = inviteeRoomId;
        mInviteeUserId = inviteeUserId;
        mTimeout = timeout;
        mInviteSessionId = inviteSessionId;
        mInviterRoomId = inviterRoomId;
        mInviterUserId = inviterUserId;
        mAutoMix = autoMix;
    }

    public String getInviterRoomId() {
        return mInviterRoomId;
    }

    public String getInviterUserId() {
        return mInviterUserId;
    }

    /** The invitation as JSON, with the app's extra text. */
    public String toString(String extra) {
        JSONObject json = new JSONObject();
        try {
            json.put("inviteeRoomId", mInviteeRoomId);
            json.put("inviteeUserId", mInviteeUserId);
            json.put("timeout", mTimeout);
            json.put("inviteSessionId", mInviteSessionId);
            json.put("inviterRoomId", mInviterRoomId);
            json.put("inviterUserId", mInviterUserId);
            json.put("autoMix", mAutoMix);
            // A null extra becomes "" so its key is always present. A null id is different:
            // org.json's put with a null value removes the key, so that field is left out of the
            // text.
            json.put("extra", extra == null ? "" : extra);
        } catch (JSONException e) {
            // only non-finite numbers fail
        }
        return json.toString();
    }
}
