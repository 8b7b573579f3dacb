package cn.rongcloud.rtc.proxy.message.messagebeans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cross-room (PK) link as stored in the room KV: the key is the multi-room key, the value a JSON
 * object {"inviterRoomId", "inviterUserId", "inviteeRoomId", "inviteeUserId", "inviteSessionId"}.
 */
public class PKInfo {
    private final String mMultiRoomKey;
    private final JSONObject mJson;

    /**
     * The key is kept as given, even when the value does not parse.
     */
    public PKInfo(String key, String value) {
        mMultiRoomKey = key;
        JSONObject json;
        try {
            json = new JSONObject(value);
        } catch (JSONException | NullPointerException e) {
            // Null or bad text gives an empty object, and every getter then returns "".
            json = new JSONObject();
        }
        mJson = json;
    }

    public String getMultiRoomKey() {
        return mMultiRoomKey;
    }

    public String getInviterRoomId() {
        return mJson.optString("inviterRoomId");
    }

    public String getInviterUserId() {
        return mJson.optString("inviterUserId");
    }

    public String getInviteeRoomId() {
        return mJson.optString("inviteeRoomId");
    }

    public String getInviteeUserId() {
        return mJson.optString("inviteeUserId");
    }

    public String getInviteSessionId() {
        return mJson.optString("inviteSessionId");
    }
}
