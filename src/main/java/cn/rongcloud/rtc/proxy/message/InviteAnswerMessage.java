package cn.rongcloud.rtc.proxy.message;

import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;

/**
 * The answer to our invitation: {"answerCode" (1 accepted), "inviteContent" (JSON text: extra,
 * inviteeUserId, inviteeRoomId), "pkKey" and "pkValue" (the PK record, see PKInfo)}.
 */
public class InviteAnswerMessage extends JsonMessage {
    public static final String OBJECT_NAME = "RCRTC:inviteAnswer";

    public InviteAnswerMessage(byte[] data) {
        super(data);
    }

    public int getAnswerCode() {
        // optInt gives 0 when the field is absent, which is not 1 and so reads as not accepted.
        return body().optInt("answerCode");
    }

    public String getInviteContent() {
        return body().optString("inviteContent");
    }

    /** Null when the answer carries no PK record. */
    public PKInfo getPKInfo() {
        String key = body().optString("pkKey");
        // pkKey alone decides whether a record exists; pkValue may still be empty.
        return TextUtils.isEmpty(key) ? null : new PKInfo(key, body().optString("pkValue"));
    }
}
