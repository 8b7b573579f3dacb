/*
 * Receives main-room events registered through RCRTCRoom.registerRoomListener. These are
 * membership and role changes, remote publish, unpublish and mute, room messages, cross-room
 * invitation signalling, first-frame reports and the end of the CDN stream.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCMediaType;

import io.rong.imlib.model.Message;

import java.util.List;

/**
 * Main-room events. Every method has an empty default, so an app overrides only what it needs.
 */
public interface IRCRTCRoomEventsListener {
    default void onUserJoined(RCRTCRemoteUser remoteUser) {
    }

    default void onUserLeft(RCRTCRemoteUser remoteUser) {
    }

    default void onUserOffline(RCRTCRemoteUser remoteUser) {
    }

    default void onSwitchRole(String userId, RCRTCLiveRole role) {
    }

    default void onRemoteUserPublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
    }

    default void onRemoteUserUnpublishResource(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> streams) {
    }

    default void onRemoteUserMuteAudio(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {
    }

    default void onRemoteUserMuteVideo(RCRTCRemoteUser remoteUser, RCRTCInputStream stream, boolean mute) {
    }

    default void onReceiveMessage(Message message) {
    }

    /**
     * A request names the inviter's room and user. A cancel repeats those fields, and the response
     * further down adds the invitee's room and user and whether it agreed.
     */
    default void onRequestJoinOtherRoom(String inviterRoomId, String inviterUserId, String extra) {
    }

    default void onCancelRequestOtherRoom(String inviterRoomId, String inviterUserId, String extra) {
    }

    default void onResponseJoinOtherRoom(String inviterRoomId, String inviterUserId, String inviteeRoomId,
                                         String inviteeUserId, boolean agree, String extra) {
    }

    default void onFinishOtherRoom(String roomId, String userId) {
    }

    /**
     * There are two overloads for the first remote video frame; the second also carries the
     * frame's width and height.
     */
    default void onFirstRemoteVideoFrame(String userId, String tag) {
    }

    default void onFirstRemoteVideoFrame(String userId, String tag, int width, int height) {
    }

    /**
     * Takes no user id because the frame is local; the tag names the local stream.
     */
    default void onFirstLocalVideoFrame(String tag, int width, int height) {
    }

    default void onFirstRemoteAudioFrame(String userId, String tag) {
    }

    /**
     * Identifies the stream by its RCRTCInputStream object and media type rather than by user id
     * and tag.
     */
    default void onReportFirstFrame(RCRTCInputStream stream, RCRTCMediaType mediaType) {
    }

    default void onVideoTrackAdd(String userId, String tag) {
    }

    /**
     * Passes an RCRTCCDNInputStream, the same type that RCRTCRoom.getCDNStream returns.
     */
    default void onUnpublishCDNStream(RCRTCCDNInputStream stream) {
    }
}
