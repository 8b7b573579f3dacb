/*
 * Carries the main-room events of a room joined beside the main one: membership, roles,
 * publishing, muting, messages and new video tracks. Most methods pass the RCRTCOtherRoom the
 * event came from.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;

import io.rong.imlib.model.Message;

import java.util.List;

/**
 * Events of a room joined beside the main room; every method has an empty default.
 */
public interface IRCRTCOtherRoomEventsListener {
    default void onUserJoined(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser) {
    }

    default void onUserLeft(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser) {
    }

    default void onUserOffline(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser) {
    }

    /**
     * Unlike its neighbours, this method receives no room, only the user id and the new role, so a
     * listener serving several other rooms cannot tell here which room changed.
     */
    default void onSwitchRole(String userId, RCRTCLiveRole role) {
    }

    default void onRemoteUserPublishResource(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
    }

    default void onRemoteUserUnpublishResource(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
    }

    default void onRemoteUserMuteAudio(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {
    }

    default void onRemoteUserMuteVideo(RCRTCOtherRoom room, RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {
    }

    default void onReceiveMessage(RCRTCOtherRoom room, Message message) {
    }

    /**
     * Carries only the user id and tag; the stream itself can be found through
     * room.getRemoteUser(userId).getStream(tag, mediaType).
     */
    default void onVideoTrackAdd(RCRTCOtherRoom room, String userId, String tag) {
    }
}
