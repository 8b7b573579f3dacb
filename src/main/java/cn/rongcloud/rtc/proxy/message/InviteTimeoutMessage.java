package cn.rongcloud.rtc.proxy.message;

/**
 * An invitation timed out: {"inviteSessionId", "inviteInfo" (JSON text: inviter and invitee room and user ids)}.
 */
public class InviteTimeoutMessage extends JsonMessage {
    public static final String OBJECT_NAME = "RCRTC:inviteTimeout";

    public InviteTimeoutMessage(byte[] data) {
        super(data);
    }

    public String getInviteInfo() {
        // This is unparsed JSON text, and empty when the field is absent.
        return body().optString("inviteInfo");
    }

    public String getInviteSessionId() {
        // Empty when the field is absent.
        return body().optString("inviteSessionId");
    }
}
