package cn.rongcloud.rtc.proxy.message;

import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;

import io.rong.imlib.model.MessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to our invitation: {"answerCode" (1 accepted), "inviteContent" (JSON text: extra,
 * inviteeUserId, inviteeRoomId), "pkKey" and "pkValue" (the PK record, see PKInfo)}.
 */
public class InviteAnswerMessage extends MessageContent {
    public static final String OBJECT_NAME = "RCRTC:inviteAnswer";

    private final String mJson;
    private JSONObject mBody;

    public InviteAnswerMessage(byte[] data) {
        mJson = new String(data, TotalContentResources.UTF_8);
        try {
            mBody = new JSONObject(mJson);
        } catch (JSONException e) {
            mBody = new JSONObject();
        }
    }

    public int getAnswerCode() {
        return mBody.optInt("answerCode");
    }

    public String getInviteContent() {
        return mBody.optString("inviteContent");
    }

    /** Null when the answer carries no PK record. */
    public PKInfo getPKInfo() {
        String key = mBody.optString("pkKey");
        return TextUtils.isEmpty(key) ? null : new PKInfo(key, mBody.optString("pkValue"));
    }

    @Override
    public byte[] encode() {
        return mJson.getBytes(TotalContentResources.UTF_8);
    }

    @Override
    public String toString() {
        return "InviteAnswerMessage" + mJson;
    }
}
