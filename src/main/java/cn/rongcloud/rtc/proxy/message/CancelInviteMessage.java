package cn.rongcloud.rtc.proxy.message;

/**
 * The inviter cancelled an invitation to us: {"inviteSessionId", "inviteInfo" (JSON text: inviterRoomId, inviterUserId, extra)}.
 */
public class CancelInviteMessage extends JsonMessage {
    public static final String OBJECT_NAME = "RCRTC:cancelInvite";

    public CancelInviteMessage(byte[] data) {
        super(data);
    }

    public String getInviteInfo() {
        // The value stays JSON text for the caller to parse. optString gives an empty string when
        // it is absent.
        return body().optString("inviteInfo");
    }
}
