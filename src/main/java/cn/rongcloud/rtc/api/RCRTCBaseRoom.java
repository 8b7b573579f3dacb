package cn.rongcloud.rtc.api;

import java.util.List;

/**
 * A joined room, main or other, with its remote users keyed by user id.
 */
public interface RCRTCBaseRoom {
    String getRoomId();

    /** Null when the user is not in the room. */
    RCRTCRemoteUser getRemoteUser(String userId);

    /**
     * The list holds remote users only. getRemoteUser picks one of them by id.
     */
    List<RCRTCRemoteUser> getRemoteUsers();
}
