package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;

import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cross-room invitation from another room; the body is InviteInfo.toString(extra).
 */
public class InviteMessage extends MessageContent {
    public static final String OBJECT_NAME = "RCRTC:invite";

    private final String mJson;
    private JSONObject mBody;

    public InviteMessage(byte[] data) {
        mJson = new String(data, TotalContentResources.UTF_8);
        try {
            mBody = new JSONObject(mJson);
        } catch (JSONException e) {
            mBody = null;
        }
    }

    /** Null when the body doesn't parse. */
    public InviteInfo getInviteInfo() {
        if (mBody == null) {
            return null;
        }
        return new InviteInfo(mBody.optString("inviteeRoomId"), mBody.optString("inviteeUserId"),
                mBody.optInt("timeout"), mBody.optString("inviteSessionId"), mBody.optString("inviterRoomId"),
                mBody.optString("inviterUserId"), mBody.optBoolean("autoMix"));
    }

    public String getExtra() {
        return mBody == null ? "" : mBody.optString("extra");
    }

    public String getInviteSessionId() {
        return mBody == null ? "" : mBody.optString("inviteSessionId");
    }

    @Override
    public byte[] encode() {
        return mJson.getBytes(TotalContentResources.UTF_8);
    }

    @Override
    public String toString() {
        return "InviteMessage" + mJson;
    }
}
