package cn.rongcloud.rtc.proxy.message;

import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An invitation timed out: {"inviteSessionId", "inviteInfo" (JSON text: inviter and invitee room and user ids)}.
 */
public class InviteTimeoutMessage extends MessageContent {
    public static final String OBJECT_NAME = "RCRTC:inviteTimeout";

    private final String mJson;
    private JSONObject mBody;

    public InviteTimeoutMessage(byte[] data) {
        mJson = new String(data, TotalContentResources.UTF_8);
        try {
            mBody = new JSONObject(mJson);
        } catch (JSONException e) {
            mBody = new JSONObject();
        }
    }

    public String getInviteSessionId() {
        return mBody.optString("inviteSessionId");
    }

    public String getInviteInfo() {
        return mBody.optString("inviteInfo");
    }

    @Override
    public byte[] encode() {
        return mJson.getBytes(TotalContentResources.UTF_8);
    }
}
