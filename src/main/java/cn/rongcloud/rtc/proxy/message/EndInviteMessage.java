package cn.rongcloud.rtc.proxy.message;

/**
 * The other room ended the cross-room link: {"inviteSessionId", "inviteInfo" (JSON text: inviterRoomId, inviteeRoomId, userId)}.
 */
public class EndInviteMessage extends JsonMessage {
    public static final String OBJECT_NAME = "RCRTC:endInvite";

    public EndInviteMessage(byte[] data) {
        super(data);
    }

    public String getInviteInfo() {
        // This is unparsed JSON text, and empty when the field is absent.
        return body().optString("inviteInfo");
    }
}
