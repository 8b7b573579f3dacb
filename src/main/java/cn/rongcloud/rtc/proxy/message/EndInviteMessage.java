package cn.rongcloud.rtc.proxy.message;

import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The other room ended the cross-room link: {"inviteSessionId", "inviteInfo" (JSON text: inviterRoomId, inviteeRoomId, userId)}.
 */
public class EndInviteMessage extends MessageContent {
    public static final String OBJECT_NAME = "RCRTC:endInvite";

    private final String mJson;
    private JSONObject mBody;

    public EndInviteMessage(byte[] data) {
        mJson = new String(data, TotalContentResources.UTF_8);
        try {
            mBody = new JSONObject(mJson);
        } catch (JSONException e) {
            mBody = new JSONObject();
        }
    }

    public String getInviteInfo() {
        return mBody.optString("inviteInfo");
    }

    @Override
    public byte[] encode() {
        return mJson.getBytes(TotalContentResources.UTF_8);
    }

    @Override
    public String toString() {
        return "EndInviteMessage" + mJson;
    }
}
