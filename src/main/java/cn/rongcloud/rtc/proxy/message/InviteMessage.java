/*
 * Reads an invitation from the JSON body that JsonMessage parses. getInviteInfo rebuilds an
 * InviteInfo from seven body fields, with absent keys taking the opt* defaults. getExtra and
 * getInviteSessionId each read one field through body().
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;

/**
 * A cross-room invitation from another room; the body is InviteInfo.toString(extra).
 */
public class InviteMessage extends JsonMessage {
    public static final String OBJECT_NAME = "RCRTC:invite";

    public InviteMessage(byte[] data) {
        super(data);
    }

    /** Null when the body doesn't parse. */
    public InviteInfo getInviteInfo() {
        // An unparsed body gives null here rather than an InviteInfo of default values.
        if (mBody == null) {
            return null;
        }
        return new InviteInfo(mBody.optString("inviteeRoomId"), mBody.optString("inviteeUserId"),
                mBody.optInt("timeout"), mBody.optString("inviteSessionId"), mBody.optString("inviterRoomId"),
                mBody.optString("inviterUserId"), mBody.optBoolean("autoMix"));
    }

    public String getExtra() {
        return body().optString("extra");
    }

    public String getInviteSessionId() {
        return body().optString("inviteSessionId");
    }
}
