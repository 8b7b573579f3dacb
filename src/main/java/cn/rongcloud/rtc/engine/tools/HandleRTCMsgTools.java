/*
 * Applies RTC signaling messages received for a joined room to the SDK's room, remote-user and
 * input-stream model, and forwards the changes to the application's room listeners.
 * handleRTCMessage is the single entry point. It resolves the target room from the message's
 * target ID, stores that room and its main-room or other-room listener in fields, then dispatches
 * on the content type to one private handler. Every handler reads those fields, so a handler is
 * only valid inside the dispatch call that set them; the queued callback in the publish handler
 * keeps its own copy of the room. Stream changes that need unsubscribing or resubscribing go to
 * the InRoomState pub/sub queue, and invitation messages update the MultiRoomManager caches.
 */
package cn.rongcloud.rtc.engine.tools;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCBaseRoom;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCOtherRoomEventsListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCEngineEventListenerWrapper;
import cn.rongcloud.rtc.center.RCOtherRoomImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.engine.InRoomState;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteMessageElement;
import cn.rongcloud.rtc.proxy.message.CancelInviteMessage;
import cn.rongcloud.rtc.proxy.message.EndInviteMessage;
import cn.rongcloud.rtc.proxy.message.InviteAnswerMessage;
import cn.rongcloud.rtc.proxy.message.InviteMessage;
import cn.rongcloud.rtc.proxy.message.InviteTimeoutMessage;
import cn.rongcloud.rtc.proxy.message.KickMessage;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.TotalContentResources;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.CDNResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.KickMessageUserInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.common.RLog;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class HandleRTCMsgTools {
    private final static String TAG = "HandleRTCMsgTools";
    /**
     * Per-message state. handleRTCMessage clears both listener fields and then sets at most one of
     * them, along with mBaseRoom. Handlers try the main-room listener first and fall back to the
     * other-room listener, so a message for an other room never reaches the main listener.
     */
    private IRCRTCRoomEventsListener mMainRoomEventsListener;
    private RCRTCBaseRoom mBaseRoom;
    private IRCRTCOtherRoomEventsListener mOtherRoomEventsListener;
    private InRoomState mInRoomState;
    /**
     * Captured once in the constructor and never reassigned in this class. Invitation handling
     * compares room IDs from messages against this value to tell this side's room from the remote
     * one.
     */
    private String mMainRoomId;
    private MultiRoomManager mMultiRoomManager;

    /**
     * The InRoomState supplies both the multi-room manager and the main room ID, so it must
     * already hold a manager with a room element when this object is built.
     */
    public HandleRTCMsgTools(InRoomState state) {
        mInRoomState = state;
        mMultiRoomManager = state.getMultiRoomManager();
        mMainRoomId = state.getMultiRoomManager().getBaseRoomElemet().getMainRoomId();
    }

    @SuppressWarnings("rawtypes")
    public void handleRTCMessage(Message message) {
        MessageContent msgContent = message.getContent();
        String uid = message.getSenderUserId();
        String rid = message.getTargetId();
        FinLog.d(TAG, "[handleRTCMessage]  senderId : " + uid + " , targetId :" + rid + "  , mMainRoomId :" + mMainRoomId);
        // The target ID of an RTC message is the room ID, so this selects which joined room, main
        // or other, the message applies to.
        mBaseRoom = mMultiRoomManager.getBaseRoomElemet().get(rid);

        // Defaults to true. A resolved room that is neither an RCRTCRoom nor an RCRTCOtherRoom
        // keeps isMainRoom true and gets no listener, so its events are applied to the model but
        // reach no listener.
        boolean isMainRoom = true;
        mMainRoomEventsListener = null;
        mOtherRoomEventsListener = null;

        if (mBaseRoom != null) {
            if (mBaseRoom instanceof RCRTCRoom) {
                mMainRoomEventsListener = ((RCRoomImpl) mBaseRoom).getEventsListener();
            } else if (mBaseRoom instanceof RCRTCOtherRoom) {
                isMainRoom = false;
                mOtherRoomEventsListener = ((RCOtherRoomImpl) mBaseRoom).getRCRoomListener();
            }
        } else {
            // Messages for a room that is not in the manager are logged with their encoded content
            // and dropped before any handler runs, so handlers can assume mBaseRoom is non-null.
            FinLog.e(TAG, "Room not joined. [handleRTCMessage]  senderId : " + uid + " , RoomId :" + rid
                    + " , ObjectName : " + message.getObjectName() + ", MessageContent: " + new String(msgContent.encode()));
            return;
        }

        FinLog.d(TAG, "[handleRTCMessage] ObjectName: " + message.getObjectName() + ", MessageContent: " + new String(msgContent.encode()));
        /*
         * 资源发布的消息
         */
        if (msgContent instanceof PublishResourceMessage) {
            handlePublishResourceMessage(message, (PublishResourceMessage) msgContent);
        } else if (msgContent instanceof RoomUserStateMessage) {
            /*
             * 用户状态消息处理
             */
            handleRoomUserStateMessage((RoomUserStateMessage) msgContent);
        } else if (msgContent instanceof ModifyResourceMessage) {
            /*
             * 资源属性修改的消息
             */
            handleModifyResourceMessage(message, (ModifyResourceMessage) msgContent);
        } else if (msgContent instanceof UnPublishResourceMessage) {
            /*
             * 取消资源发布的消息
             */
            handleUnPublishResourceMessage(message, (UnPublishResourceMessage) msgContent);
        } else if (msgContent instanceof KickMessage) {
            /*
             * 踢出房间的消息处理
             */
            handleKickMessage(isMainRoom, (KickMessage) msgContent);
        } else if (msgContent instanceof TotalContentResources) {
            /*
             * 合流时的资源信息对比回调
             */
            handleTotalContentResources(uid, (TotalContentResources) msgContent);
        } else if (msgContent instanceof InviteMessage) {
            /*
             * 其他房间成员邀请通知
             */
            inviteNotify((InviteMessage) msgContent);
        } else if (msgContent instanceof InviteTimeoutMessage) {
            /*
             * 其他房间成员邀请超时通知
             */
            inviteTimeoutNotify((InviteTimeoutMessage) msgContent);
        } else if (msgContent instanceof InviteAnswerMessage) {
            /*
             * 其他房间成员入会应答通知
             */
            if (TextUtils.equals(rid, mMainRoomId)) {
                // Invitation answers are only processed when they arrive in the main room, because
                // the answer handler reports through the main-room listener and records PK
                // attributes for the main room.
                inviteAnswerNotify((InviteAnswerMessage) msgContent);
            } else {
                FinLog.d(TAG, "InviteAnswer->ignore. rid :" + rid);
            }
        } else if (msgContent instanceof CancelInviteMessage) {
            /*
             * 收到其他房间对本房间的邀请 –取消邀请通知
             */
            cancelInviteNotify((CancelInviteMessage) msgContent);
        } else if (msgContent instanceof EndInviteMessage) {
            /*
             * 其他房间成员结束邀请通知
             */
            endInviteNotify((EndInviteMessage) msgContent);
        } else {
            /*
             * 是其他消息，透传给业务层处理
             */
            FinLog.i(TAG, "handleRTCMessage()->unKnownMessage " + message);
            // Any content type not listed above is passed through unchanged to the application: to
            // the main-room listener when the room is the main room, otherwise to the other-room
            // listener with that room.
            if (mMainRoomEventsListener != null) {
                mMainRoomEventsListener.onReceiveMessage(message);
            } else {
                if (mOtherRoomEventsListener != null) {
                    mOtherRoomEventsListener.onReceiveMessage((RCRTCOtherRoom) mBaseRoom, message);
                }
            }
        }
    }

    /**
     * 作为客户端的流信息清算，用来适配SDK和APP中的流，以SDK流为基准，与APP内的流做清算
     *
     * @param senderId
     * @param msgContent
     */
    private void handleTotalContentResources(String senderId, TotalContentResources msgContent) {
        // Reconciles the sender's streams held by the SDK against the full resource list in the
        // message. There are two shortcuts: an empty list unpublishes everything, and an empty
        // local set publishes everything. Otherwise the method removes streams the list lacks,
        // updates the state and URI of matched streams, and creates streams for unmatched entries.
        // It fires one unpublish event, one queue task and one publish event at most.
        FinLog.d(TAG, "-- totalContentResourcesMessage --");
        RCRemoteUserImpl remoteUser = (RCRemoteUserImpl) mBaseRoom.getRemoteUser(senderId);
        // The snapshot is only applied to a user the room already knows; unlike the publish
        // message, it never creates a user.
        if (remoteUser == null) {
            FinLog.e("ResourceTools", "TotalContentResources.remoteUser == null !");
            return;
        }
        List<CDNResourceInfo> cdn_uris = msgContent.getCDN_Uris();
        if (cdn_uris != null && cdn_uris.size() > 0) {
            // Only the first CDN entry is used. An other room's CDN info is stored on the engine's
            // main room, keyed by the other room's ID, so the main room holds CDN data for all
            // rooms. If there is no main room, the update is skipped.
            CDNResourceInfo cdnInfo = cdn_uris.get(0);
            if (cdnInfo != null) {
                if (mBaseRoom instanceof RCRoomImpl) {
                    ((RCRoomImpl) mBaseRoom).updateCDNResourceInfo(mBaseRoom.getRoomId(), cdnInfo.getJsonObject().toString());
                } else if (mBaseRoom instanceof RCOtherRoomImpl) {
                    RCRTCRoom mainRoom = RCRTCEngine.getInstance().getRoom();
                    if (mainRoom != null) {
                        ((RCRoomImpl) mainRoom).updateCDNResourceInfo(mBaseRoom.getRoomId(), cdnInfo.getJsonObject().toString());
                    }
                }
            }
        } else {
            FinLog.d("ResourceTools", "cdn_uris is empty.");
        }

        List<MediaResourceInfo> resourceInfoList = msgContent.getMediaResourceInfo();
        List<RCRTCInputStream> inputStreamList = remoteUser.getStreams();

        // The sender now publishes nothing but streams are still held. The local streams are
        // cleared first, then the previously held list is reported as unpublished and a queue task
        // is offered by resubscribeAVStream.
        if (RongRTCUtils.isEmpty(resourceInfoList)
                && !RongRTCUtils.isEmpty(inputStreamList)) {
            remoteUser.clearStream();
            FinLog.i("HandleRTCMsgTools", "Unpublish all. size :" + inputStreamList.size());
            resubscribeAVStream(remoteUser, inputStreamList, null);
            return;
        }

        // Nothing is held locally, so every entry becomes a new stream and is reported in one
        // publish event without any state or URI comparison.
        if (RongRTCUtils.isEmpty(inputStreamList)
                && !RongRTCUtils.isEmpty(resourceInfoList)) {
            List<RCRTCInputStream> publishResource = new ArrayList<>();

            for (MediaResourceInfo mediaResourceInfo : resourceInfoList) {
                RCRTCInputStream avInputStream = createRTCInputStream(remoteUser.getUserId(), mediaResourceInfo);
                publishResource.add(avInputStream);
                remoteUser.addStream(avInputStream);
            }
            if (mMainRoomEventsListener != null) {
                FinLog.d("HandleRTCMsgTools", "Publish all resources. size :" + publishResource.size()
                        + " , senderId :" + senderId);
                mMainRoomEventsListener.onRemoteUserPublishResource(remoteUser, publishResource);
            } else {
                if (mOtherRoomEventsListener != null) {
                    FinLog.d("HandleRTCMsgTools", "Publish all resources. size :" + publishResource.size()
                            + " , senderId :" + senderId + " , Room : " + mBaseRoom.getRoomId());
                    mOtherRoomEventsListener.onRemoteUserPublishResource((RCRTCOtherRoom) mBaseRoom, remoteUser, publishResource);
                }
            }
            return;
        }

        //找出SDK中多余的流，APP 中需要清理的流
        List<RCRTCInputStream> needUnsubList = new ArrayList<>();
        // A held stream survives only if some entry has the same media type and the same stream
        // ID. Example: held audio "a1" and video "v1" against a list with only audio "a1". The
        // audio stream matches the first entry and breaks with isUnpub false. The video stream
        // mismatches every entry, ends with isUnpub true, and is removed and queued for unpublish.
        for (RCRTCInputStream inputStream : inputStreamList) {
            boolean isUnpub = false;
            for (MediaResourceInfo resourceInfo : resourceInfoList) {
                if (inputStream.getMediaType() == resourceInfo.getType()
                        && inputStream.getStreamId().equals(resourceInfo.getStreamId())) {
                    isUnpub = false;
                    break;
                } else {
                    isUnpub = true;
                }
            }
            if (isUnpub
                    && !needUnsubList.contains(inputStream)) {
                FinLog.i("HandleRTCMsgTools", "needUnpub. MediaId : " + inputStream.getStreamId()
                        + " , RCRTCMediaType : " + inputStream.getMediaType());
                needUnsubList.add(inputStream);
                remoteUser.removeStream(inputStream.getStreamId(), inputStream.getMediaType());
            }
        }

        //找出SDK 中未存在，APP中新增的流
        /* 逐一遍历流信息，根据 tag/mediaType 找到已持有的流并修正其状态与地址，未持有的则新建 */
        List<RCRTCInputStream> needPubList = null;
        List<RCRTCInputStream> needResubscribeList = null;
        // The second pass matches by tag and media type rather than stream ID, so a stream whose
        // ID changed but whose tag stayed the same is updated in place instead of being recreated.
        for (MediaResourceInfo resourceInfo : resourceInfoList) {
            //根据 tag/mediaType 去已持有的流中匹配流
            RCRTCInputStream inputStream = remoteUser.getStream(resourceInfo.getTag(), resourceInfo.getType());

            if (inputStream != null) {
                // State is compared by numeric value. A difference, for example NORMAL to a muted
                // state, updates the stream and fires the matching mute event through
                // modifyListener.
                if (inputStream.getResourceState().getValue() != resourceInfo.getRCRTCResourceState().getValue()) {
                    ((RCInputStreamImpl) inputStream).setResourceState(resourceInfo.getRCRTCResourceState());
                    FinLog.i("HandleRTCMsgTools", "modifyResource. MediaId :" + inputStream.getStreamId()
                            + ", RCRTCMediaType :" + inputStream.getMediaType());
                    modifyListener(remoteUser, inputStream);
                }

                if (!inputStream.getUri().equals(resourceInfo.getUri())) {
                    FinLog.i("HandleRTCMsgTools", "drift : " + inputStream.getUri() + " --> " + resourceInfo.getUri());

                    // A subscribed stream only gets its new URI and is collected for
                    // resubscription, so the queued task can renegotiate it. An unsubscribed
                    // stream has nothing to renegotiate, so all of its fields are refreshed from
                    // the entry directly.
                    if (((RCInputStreamImpl) inputStream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                        if (needResubscribeList == null) {
                            needResubscribeList = new ArrayList<>();
                        }
                        ((RCInputStreamImpl) inputStream).setUri(resourceInfo.getUri());
                        needResubscribeList.add(inputStream);
                    } else {
                        ((RCInputStreamImpl) inputStream).setUri(resourceInfo.getUri());
                        ((RCInputStreamImpl) inputStream).setResourceState(resourceInfo.getRCRTCResourceState());
                        ((RCInputStreamImpl) inputStream).setStreamId(resourceInfo.getStreamId());
                        ((RCInputStreamImpl) inputStream).setMediaType(resourceInfo.getType());
                        ((RCInputStreamImpl) inputStream).setTag(resourceInfo.getTag());
                        FinLog.i("HandleRTCMsgTools", "refresh cache. MediaId :" + inputStream.getStreamId()
                                + ", RCRTCMediaType :" + inputStream.getMediaType());
                    }
                }
            } else {
                //有未持有的流信息则添加到SDK中
                if (needPubList == null) {
                    // Created lazily. needPubList stays null when every entry already has a held
                    // stream, which the isEmpty check after the loop relies on.
                    needPubList = new ArrayList<>();
                }
                //如果为空，则说明需要新建并通知
                RCRTCInputStream avInputStream = createRTCInputStream(remoteUser.getUserId(), resourceInfo);
                remoteUser.addStream(avInputStream);
                needPubList.add(avInputStream);
            }
        }

        // Runs after both passes so that the removals and URI updates are already applied to the
        // user's streams when the unpublish event and the queue task run.
        resubscribeAVStream(remoteUser, needUnsubList, needResubscribeList);

        if (!RongRTCUtils.isEmpty(needPubList)) {
            int pubSize = 0;
            // The extra null check only guards the size used for logging; the branch is already
            // entered only for a non-empty list.
            if (needPubList != null) {
                pubSize = needPubList.size();
            }
            FinLog.i("HandleRTCMsgTools", remoteUser.getUserId() + " , Number of resources published : " + pubSize
                    + " , mEventsListener :" + (mMainRoomEventsListener == null));
            if (mMainRoomEventsListener != null) {
                mMainRoomEventsListener.onRemoteUserPublishResource(remoteUser, needPubList);
            } else {
                if (mOtherRoomEventsListener != null) {
                    mOtherRoomEventsListener.onRemoteUserPublishResource((RCRTCOtherRoom) mBaseRoom, remoteUser, needPubList);
                }
            }
        }
    }

    /**
     * Reports the removed streams as one unpublish event, using the same main-first listener
     * choice as the other handlers. It then offers a single queue task with code 4 and no
     * arguments when either list has content. The queue call takes neither list, so the streams
     * must already be updated on the remote user beforehand.
     */
    private void resubscribeAVStream(RCRTCRemoteUser remoteUser, List<RCRTCInputStream> needUnsubList,
                                     List<RCRTCInputStream> needResubscribeList) {
        if (!RongRTCUtils.isEmpty(needUnsubList)) {
            if (mMainRoomEventsListener != null) {
                mMainRoomEventsListener.onRemoteUserUnpublishResource(remoteUser, needUnsubList);
            } else {
                if (mOtherRoomEventsListener != null) {
                    mOtherRoomEventsListener.onRemoteUserUnpublishResource((RCRTCOtherRoom) mBaseRoom, remoteUser, needUnsubList);
                }
            }
        }

        if (!RongRTCUtils.isEmpty(needUnsubList) || !RongRTCUtils.isEmpty(needResubscribeList)) {
            mInRoomState.getPubSubQueue().offer(4, null, null);
        }
    }

    /**
     * Turns a stream's current resource state into a mute event: muted means any state other than
     * NORMAL. Audio streams raise the audio mute event and video streams the video one; other
     * media types raise nothing. Callers must set the new state on the stream before calling this.
     */
    private void modifyListener(RCRTCRemoteUser remoteUser, RCRTCInputStream inputStream) {
        FinLog.d(TAG, "remoteUser : " + remoteUser.getUserId() + " , MediaTyp : " + inputStream.getMediaType().getDescription()
                + " , ResourceState :" + inputStream.getResourceState());
        /*
         * 资源属性修改的消息:如静音
         */
        if (inputStream.getMediaType().equals(RCRTCMediaType.AUDIO)) {
            if (mMainRoomEventsListener != null) {
                mMainRoomEventsListener.onRemoteUserMuteAudio(remoteUser, inputStream, !inputStream.getResourceState().equals(RCRTCResourceState.NORMAL));
            } else {
                if (mOtherRoomEventsListener != null) {
                    mOtherRoomEventsListener.onRemoteUserMuteAudio((RCRTCOtherRoom) mBaseRoom, remoteUser, inputStream, !inputStream.getResourceState().equals(RCRTCResourceState.NORMAL));
                }
            }
        } else if (inputStream.getMediaType().equals(RCRTCMediaType.VIDEO)) {
            if (mMainRoomEventsListener != null) {
                mMainRoomEventsListener.onRemoteUserMuteVideo(remoteUser, inputStream, !inputStream.getResourceState().equals(RCRTCResourceState.NORMAL));
            } else {
                if (mOtherRoomEventsListener != null) {
                    mOtherRoomEventsListener.onRemoteUserMuteVideo((RCRTCOtherRoom) mBaseRoom, remoteUser, inputStream, !inputStream.getResourceState().equals(RCRTCResourceState.NORMAL));
                }
            }
        }
    }

    private void handleKickMessage(boolean isMainRoom, KickMessage msgContent) {
        // The room ID is read before any release, so the kick event and the report still name the
        // room after it is torn down.
        String roomId = mBaseRoom.getRoomId();
        RCEngineEventListenerWrapper eventListener = RTCEngineImpl.getInstance().getEngineEventListener();
        if (eventListener != null) {
            RCRTCParamsType.RCRTCKickedReason kickedReason = RCRTCParamsType.RCRTCKickedReason.SERVER;
            // Only the first user entry decides the reason. Type 1 maps to SERVER, type 2 to
            // OTHER_CLIENT_LOGIN, and any other type or an empty list keeps the SERVER default.
            // The type is reported before this mapping.
            if (msgContent.getUserInfoArrayList().size() > 0) {
                KickMessageUserInfo kickMessageUserInfo = msgContent.getUserInfoArrayList().get(0);
                int type = kickMessageUserInfo.getType();
                ReportUtil.libStatus(ReportUtil.TAG.KICKEDFROMSERVER, "type", type);
                if (type == 1) {
                    kickedReason = RCRTCParamsType.RCRTCKickedReason.SERVER;
                } else if (type == 2) {
                    kickedReason = RCRTCParamsType.RCRTCKickedReason.OTHER_CLIENT_LOGIN;
                }
            }
            eventListener.onKicked(roomId, kickedReason);
        }

        // The engine-level listener is notified first. Then a kick from the main room releases the
        // whole room through InRoomState, while a kick from an other room only leaves that room.
        if (isMainRoom) {
            ReportUtil.libStatus(ReportUtil.TAG.KICKEDFROMSERVER, "desc", "kicked from server.MainRoom");
            mInRoomState.releaseRoom(null, false);
        } else {
            ReportUtil.libStatus(ReportUtil.TAG.KICKEDFROMSERVER, "desc", "kicked from server.otherRoomId : " + roomId);
            mInRoomState.kickFromOtherRooms(roomId);
        }
    }

    /**
     * 处理取消资源发布的消息
     * @param message
     * @param msgContent
     */
    private void handleUnPublishResourceMessage(Message message, UnPublishResourceMessage msgContent) {
        // Streams are matched by tag and media type, not by the stream ID in the message. Each
        // match is removed from the user, and the removed streams are reported once and then
        // handed to the queue with code 5 to be unsubscribed.
        FinLog.i(TAG, "handleUnPublishResourceMessage ");
        //找到对应的用户id的RongRTCRemoteUser，根据资源信息修改对应的RongRTCAVInputStream
        RCRemoteUserImpl remoteUser = (RCRemoteUserImpl) mBaseRoom.getRemoteUser(message.getSenderUserId());
        //修改用户的资源信息
        if (remoteUser == null) {
            FinLog.e(TAG, "handleUnPublishResourceMessage Failed remoteUser is Null, uid+"
                    + message.getSenderUserId());
            return;
        }

        /*
         * 判断是否需要忽略此消息
         */
        if (msgContent.isIgnore()) {
            FinLog.d(TAG, "handleUnPublishResourceMessage->ignore. uid :" + message.getUId());
            return;
        }
        List<RCRTCInputStream> unPublishResource = new ArrayList<>();
        if (msgContent.getUnPublishResource() != null) {
            for (MediaResourceInfo mediaResourceInfo : msgContent.getUnPublishResource()) {
                RCRTCInputStream rongRTCAVInputStream = remoteUser.getStream(
                        mediaResourceInfo.getTag(), mediaResourceInfo.getType());
                if (rongRTCAVInputStream != null) {
                    unPublishResource.add(rongRTCAVInputStream);
                    remoteUser.removeStream(rongRTCAVInputStream.getStreamId(), rongRTCAVInputStream.getMediaType());
                }
            }

        }
        // When none of the entries matches a held stream, no event fires and no queue task is
        // offered.
        if (!unPublishResource.isEmpty()) {
            if (mMainRoomEventsListener != null) {
                mMainRoomEventsListener.onRemoteUserUnpublishResource(remoteUser, unPublishResource);
            } else {
                if (mOtherRoomEventsListener != null) {
                    mOtherRoomEventsListener.onRemoteUserUnpublishResource((RCRTCOtherRoom) mBaseRoom, remoteUser, unPublishResource);
                }
            }
            mInRoomState.getPubSubQueue().offer(5, unPublishResource, false, new IRCRTCResultCallback() {
                @Override
                public void onSuccess() {
                    FinLog.v(TAG, "unSubscribeResouce onUiSuccess()");
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    FinLog.e(TAG, "unSubscribeResouce onUiFailed() errorCode: " + errorCode);
                }
            });
        } else {
            FinLog.i(TAG, "unPublishResource size is 0,no need notify.");
        }
    }

    /**
     * 处理修改资源属性的消息
     * @param message
     * @param msgContent
     */
    private void handleModifyResourceMessage(Message message, ModifyResourceMessage msgContent) {
        //修改用户的资源信息
        RCRTCRemoteUser remoteUser = mBaseRoom.getRemoteUser(message.getSenderUserId());
        if (remoteUser == null) {
            FinLog.e(TAG, "handleModifyResourceMessage Failed remoteUser is Null, uid+"
                    + message.getSenderUserId());
            return;
        }

        /*
         * 判断是否需要忽略此消息
         */
        if (msgContent.isIgnore()) {
            FinLog.d("ReConnectTool", "handleModifyResourceMessage->ignore. uid :" + message.getUId());
            return;
        }
        if (msgContent.getModifyResource() != null) {

            for (MediaResourceInfo mediaResourceInfo : msgContent.getModifyResource()) {
                // Entries with an empty URI are skipped, so they never change a stream's state.
                if (!TextUtils.isEmpty(mediaResourceInfo.getUri())) {
                    RCInputStreamImpl rongRTCAVInputStream = (RCInputStreamImpl) remoteUser.getStream(
                            mediaResourceInfo.getTag(), mediaResourceInfo.getType());
                    if (rongRTCAVInputStream != null) {
                        // The state must be set before modifyListener, because the listener reads
                        // the mute flag back from the stream.
                        rongRTCAVInputStream.setResourceState(mediaResourceInfo.getRCRTCResourceState());
                        modifyListener(remoteUser, rongRTCAVInputStream);
                    }
                }
            }
        }
    }

    /**
     * 处理房间内用户状态的相关逻辑
     * @param msgContent
     */
    private void handleRoomUserStateMessage(RoomUserStateMessage msgContent) {
        // Applies each UserState entry in order. JOIN adds the user or routes a cross-room join,
        // LEFT and OFFLINE remove the user, and any other state is ignored. A null or empty list
        // returns without logging per-user detail.
        List<UserState> userStateList = msgContent.getUserStates();
        FinLog.d(TAG, "RoomUserStateMessage userStateList.size() = " + (userStateList == null ? 0 : userStateList.size()));
        if (RongRTCUtils.isEmpty(userStateList)) {
            return;
        }

        RCRTCRemoteUser remoteUser;
        String userId;
        for (UserState item : userStateList) {
            RCRTCLiveRole newRole;
            UserState.State state = item.getState();
            newRole = item.getLiveRole();
            String sourceRoomId = item.getSourceRoomId();
            userId = item.getUserId();
            FinLog.i(TAG, "state :" + item.getState() + " ,userId = " + userId + " , SourceRoomId : " + sourceRoomId + " , liveRole : " + (newRole == null ? "" : newRole.name()));
            switch (state) {
                case JOIN:
                    remoteUser = mBaseRoom.getRemoteUser(userId);
                    FinLog.i(TAG, "TargetRoomId :" + mBaseRoom.getRoomId() + " , MainRoomId :" + mMainRoomId);
                    //处理互动房间的用户状态
                    if (mBaseRoom instanceof RCOtherRoomImpl) {
                        // For an other room, only direct joins (no source room) are handled; a
                        // JOIN carrying a source room ID is dropped here. A non-null live role
                        // means a role switch, so onSwitchRole fires instead of onUserJoined, but
                        // the user is still added if missing.
                        if (TextUtils.isEmpty(sourceRoomId)) {
                            remoteUser = addRemoteUser(remoteUser, item, newRole);
                            if (mOtherRoomEventsListener != null) {
                                if (newRole != null) {
                                    mOtherRoomEventsListener.onSwitchRole(remoteUser.getUserId(), newRole);
                                } else {
                                    mOtherRoomEventsListener.onUserJoined((RCRTCOtherRoom) mBaseRoom, remoteUser);
                                }
                            }
                        }
                    } else {
                        // In the main room, a join without a source room is treated as a local
                        // join, with the same role-switch rule as above. A join that carries a
                        // source room ID comes from a user of another room and goes to
                        // OtherRoomUsersJoinMyRoom instead.
                        if (mBaseRoom instanceof RCRoomImpl && TextUtils.isEmpty(sourceRoomId)) {
                            remoteUser = addRemoteUser(remoteUser, item, newRole);
                            if (mMainRoomEventsListener != null) {
                                if (newRole != null) {
                                    mMainRoomEventsListener.onSwitchRole(remoteUser.getUserId(), newRole);
                                } else {
                                    mMainRoomEventsListener.onUserJoined(remoteUser);
                                }
                            }
                        } else if (mBaseRoom instanceof RCRoomImpl && !TextUtils.isEmpty(sourceRoomId)) {
                            OtherRoomUsersJoinMyRoom(sourceRoomId, userId);
                        }
                    }
                    break;
                case LEFT:
                case OFFLINE:
                    // LEFT and OFFLINE share one path, and the state is passed along so the
                    // correct event can be chosen there.
                    onUserLeftOrOffline(userId, state, newRole);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records the source room on the main room, then looks the source room up among the rooms this
     * client has joined. If it is found, the user is taken from that room, or a new user with an
     * empty second argument is created, and engine message 5077 is posted with that room and user.
     * If it is not found, only an error report is made.
     */
    private void OtherRoomUsersJoinMyRoom(String sourceRoomId, String userId) {
        // 其他房间人员加入我的房间
        ((RCRoomImpl) mBaseRoom).addOtherRoomId(sourceRoomId);
        RCRTCBaseRoom rcrtcBaseRoom = null;
        if (mMultiRoomManager != null && mMultiRoomManager.getBaseRoomElemet() != null
                && (rcrtcBaseRoom = mMultiRoomManager.getBaseRoomElemet().get(sourceRoomId)) != null) {
            RCRTCRemoteUser user = rcrtcBaseRoom.getRemoteUser(userId);
            if (user == null) {
                user = new RCRemoteUserImpl(userId, "");
            }
            ReportUtil.libStatus(ReportUtil.TAG.ONREMOTEUSERJOINED, "uid|sourceRoomId|desc",
                    userId, sourceRoomId,
                    "People from other rooms joined my main room");
            RTCEngineImpl.getInstance().sendMessage(5077, rcrtcBaseRoom, user);
        } else {
            ReportUtil.libError(ReportUtil.TAG.ONREMOTEUSERJOINED, "uid|sourceRoomId|desc",
                    userId, sourceRoomId,
                    "People from other rooms joined my main room, but I did not join other rooms");
        }
    }

    private void onUserLeftOrOffline(String userId, UserState.State state, RCRTCLiveRole liveRole) {
        // Main-room path. It first looks in the main room itself. If the user is not there, it
        // searches every managed room by user ID, so a leave received in the main room can remove
        // a user held in an other room.
        if (mBaseRoom instanceof RCRoomImpl) {
            FinLog.i(TAG, "TargetRoomId :" + mBaseRoom.getRoomId() + " , userId :" + userId + " , MainRoomId :" + mMainRoomId);
            RCRTCRemoteUser remoteUser = mBaseRoom.getRemoteUser(userId);
            // A LEFT carrying a live role is reported as a role switch instead of a leave. OFFLINE
            // always reports offline, whatever the role.
            boolean isSwitchRoleNotification = liveRole != null;
            if (remoteUser != null) {
                removeRemoteUser(mBaseRoom, remoteUser.getUserId());
                if (mMainRoomEventsListener != null) {
                    if (state == UserState.State.LEFT) {
                        if (isSwitchRoleNotification) {
                            mMainRoomEventsListener.onSwitchRole(remoteUser.getUserId(), liveRole);
                        } else {
                            mMainRoomEventsListener.onUserLeft(remoteUser);
                        }
                    } else if (state == UserState.State.OFFLINE) {
                        mMainRoomEventsListener.onUserOffline(remoteUser);
                    }
                }
                // userLeft is called once for each removal, after the listener events, in every
                // branch that actually removes a user.
                mInRoomState.userLeft();
            } else {
                // The fallback only raises listener events when the room found is an other room
                // whose listener is registered. A main-room match is removed silently apart from
                // the userLeft call.
                RCRTCBaseRoom rcrtcBaseRoom = mMultiRoomManager.getBaseRoomElemet().getRoomByUserId(userId);
                if (rcrtcBaseRoom != null) {
                    remoteUser = rcrtcBaseRoom.getRemoteUser(userId);
                    if (remoteUser != null) {
                        removeRemoteUser(rcrtcBaseRoom, remoteUser.getUserId());
                        boolean isOtherRoom = rcrtcBaseRoom instanceof RCOtherRoomImpl;
                        FinLog.d(TAG, "isOtherRoom : " + isOtherRoom + ", roomId : " + rcrtcBaseRoom.getRoomId()
                                + " , userId : " + userId
                                + " , isOtherRoom : " + isOtherRoom);
                        if (isOtherRoom) {
                            boolean registeredListener = ((RCOtherRoomImpl) rcrtcBaseRoom).getRCRoomListener() != null;
                            if (isOtherRoom && registeredListener) {
                                if (state == UserState.State.LEFT) {
                                    if (isSwitchRoleNotification) {
                                        ((RCOtherRoomImpl) rcrtcBaseRoom).getRCRoomListener().onSwitchRole(remoteUser.getUserId(), liveRole);
                                    } else {
                                        ((RCOtherRoomImpl) rcrtcBaseRoom).getRCRoomListener().onUserLeft(
                                                (RCOtherRoomImpl) rcrtcBaseRoom, remoteUser);
                                    }
                                } else if (state == UserState.State.OFFLINE) {
                                    ((RCOtherRoomImpl) rcrtcBaseRoom).getRCRoomListener().onUserOffline(
                                            (RCOtherRoomImpl) rcrtcBaseRoom, remoteUser);
                                }
                            }
                        }
                        mInRoomState.userLeft();
                    } else {
                        FinLog.w(TAG, "User not found. uid :" + userId + " , RID： " + rcrtcBaseRoom.getRoomId());
                    }
                } else {
                    FinLog.w(TAG, "rcrtcBaseRoom is empty.");
                }
            }
        } else {
            // 从互动房间中移除用户
            RCRTCRemoteUser remoteUser = mBaseRoom.getRemoteUser(userId);
            if (remoteUser != null) {
                removeRemoteUser(mBaseRoom, remoteUser.getUserId());
                if (mOtherRoomEventsListener != null) {
                    if (state == UserState.State.LEFT) {
                        if (liveRole != null) {
                            mOtherRoomEventsListener.onSwitchRole(remoteUser.getUserId(), liveRole);
                        } else {
                            mOtherRoomEventsListener.onUserLeft((RCRTCOtherRoom) mBaseRoom, remoteUser);
                        }
                    } else if (state == UserState.State.OFFLINE) {
                        mOtherRoomEventsListener.onUserOffline((RCRTCOtherRoom) mBaseRoom, remoteUser);
                    }
                }
                mInRoomState.userLeft();
            }
        }
    }

    /**
     * Returns the given user when it is present. Otherwise it creates a user with the ID from the
     * state entry and an empty second argument and registers it on the current room. This
     * guarantees a non-null user for the JOIN events.
     */
    private RCRTCRemoteUser addRemoteUser(RCRTCRemoteUser remoteUser, UserState item, RCRTCLiveRole newRole) {
        if (remoteUser == null) {
            remoteUser = new RCRemoteUserImpl(item.getUserId(), "");
            addRemoteUser(mBaseRoom, remoteUser);
        }
        return remoteUser;
    }

    /**
     * 发布资源的消息处理
     * @param message
     * @param msgContent
     */
    private void handlePublishResourceMessage(Message message, PublishResourceMessage msgContent) {
        //修改用户的资源信息
        FinLog.d(TAG, "handlePublishResourceMessage ");
        RCRemoteUserImpl remoteUser;
        String uid = message.getSenderUserId();
        // The user is looked up before the ignore check, but a null result is handled later by
        // creating the user, so any sender that publishes becomes a remote user of this room.
        remoteUser = (RCRemoteUserImpl) mBaseRoom.getRemoteUser(uid);
        /*
         * 判断是否需要忽略此消息
         */
        if (msgContent.isIgnore()) {
            FinLog.d(TAG, "pub->ignore. uid :" + message.getUId());
            return;
        }

        List<MediaResourceInfo> publishResourceList = msgContent.getPublishResource();
        if (publishResourceList == null) {
            FinLog.e(TAG, "publishResourceList is null !");
            return;
        }
        FinLog.i(TAG, "remote publish resource info: " + publishResourceList);
        // 如果信息里面的用户信息是存在的
        if (remoteUser != null) {
            final RCRemoteUserImpl finalRemoteUser = remoteUser;
            final RCRTCBaseRoom baseRoom = mBaseRoom;
            // Held streams that are already subscribed and share a tag and media type with a
            // published entry are republished under the same tag. They must be unsubscribed before
            // their IDs and URIs are replaced, so that path goes through the queue first.
            List<RCRTCInputStream> needUnSubscribeStreams = filterExceptionalStreams(remoteUser.getStreams(), publishResourceList);
            if (!RongRTCUtils.isEmpty(needUnSubscribeStreams)) {
                FinLog.i(TAG, "PublishResourceMessage have exceptionalStreams,first need unSubscribe");
                // The queue gets code 5 with all of the user's current streams, not just the
                // conflicting ones. The model update and the publish event only run after the
                // queue reports success; on failure the old streams stay and only an error is
                // logged.
                mInRoomState.getPubSubQueue().offer(5, remoteUser.getStreams(), false, new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        List<RCRTCInputStream> publishResource = new ArrayList<>();
                        List<RCRTCInputStream> remoteAVStreams = finalRemoteUser.getStreams();

                        for (MediaResourceInfo mediaResourceInfo : publishResourceList) {
                            // 判断待发布的发布信息和已经发布的资源信息中，是否存在Tag和MediaType都相同的资源信息，若存在，则直接替换流id，否则新建流
                            boolean isNew = true;
                            // Every held stream with the entry's media type and tag is updated in
                            // place with the new stream ID, URI and state, and reported as
                            // published. Only entries with no such stream produce a new stream
                            // object.
                            for (RCRTCInputStream stream : remoteAVStreams) {
                                if (stream.getMediaType() == mediaResourceInfo.getType() && mediaResourceInfo.getTag().equals(stream.getTag())) {
                                    RCInputStreamImpl inputStream = (RCInputStreamImpl) stream;
                                    isNew = false;
                                    inputStream.setStreamId(mediaResourceInfo.getStreamId());
                                    inputStream.setUri(mediaResourceInfo.getUri());
                                    inputStream.setResourceState(mediaResourceInfo.getRCRTCResourceState());
                                    publishResource.add(stream);
                                }
                            }
                            if (isNew){
                                //新建资源信息
                                RCRTCInputStream avInputStream = createRTCInputStream(finalRemoteUser.getUserId(), mediaResourceInfo);
                                publishResource.add(avInputStream);
                                finalRemoteUser.addStream(avInputStream);
                                FinLog.i(TAG, "remote-user-" + finalRemoteUser.getUserId() + " publish: " + mediaResourceInfo);
                            }
                        }

                        //删除多余的资源信息
                        for (RCRTCInputStream stream : remoteAVStreams) {
                            // Held streams whose media type and tag appear in no published entry
                            // are removed from the user, so the user ends up holding exactly the
                            // published tag and type pairs.
                            boolean has = false;
                            for (MediaResourceInfo info : publishResourceList) {
                                if (stream.getMediaType() == info.getType() && TextUtils.equals(stream.getTag(), info.getTag())) {
                                    has = true;
                                    break;
                                }
                            }

                            if (!has) {
                                finalRemoteUser.removeStream(stream.getStreamId(), stream.getMediaType());
                            }
                        }

                        // The room is the one this message came for, kept before the queue ran,
                        // since other messages may have replaced mBaseRoom by now; its listener is
                        // read when the callback runs.
                        if (null != baseRoom) {
                            if (baseRoom instanceof RCRTCRoom) {
                                IRCRTCRoomEventsListener eventsListener = ((RCRoomImpl) baseRoom).getEventsListener();

                                if (null != eventsListener) {
                                    eventsListener.onRemoteUserPublishResource(finalRemoteUser, publishResource);
                                }
                            } else if (baseRoom instanceof RCRTCOtherRoom) {
                                IRCRTCOtherRoomEventsListener roomListener = ((RCOtherRoomImpl) baseRoom).getRCRoomListener();

                                if (null != roomListener) {
                                    roomListener.onRemoteUserPublishResource((RCRTCOtherRoom) baseRoom, finalRemoteUser, publishResource);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        FinLog.e(TAG, "PublishResourceMessage unsubscribeAVStream failed");
                    }
                });
            } else {
                // No subscribed stream conflicts here. If at least one entry introduces a new tag
                // and type pair, a new stream is created for every entry, including pairs already
                // held, and all of them are reported. If every pair is already held, nothing
                // changes and only an error is logged.
                if (needNotifyPublishResource(remoteUser.getStreams(), publishResourceList)) {
                    List<RCRTCInputStream> publishResource = new ArrayList<>();
                    for (MediaResourceInfo mediaResourceInfo : publishResourceList) {
                        RCRTCInputStream avInputStream = createRTCInputStream(remoteUser.getUserId(), mediaResourceInfo);
                        publishResource.add(avInputStream);
                        remoteUser.addStream(avInputStream);
                    }

                    if (mMainRoomEventsListener != null) {
                        mMainRoomEventsListener.onRemoteUserPublishResource(finalRemoteUser, publishResource);
                    } else {
                        if (mOtherRoomEventsListener != null) {
                            mOtherRoomEventsListener.onRemoteUserPublishResource((RCRTCOtherRoom) mBaseRoom, finalRemoteUser, publishResource);
                        }
                    }
                } else {
                    RLog.e(TAG, "PublishResourceMessage no need notifyPublishResource");
                }
            }
        } else {
            //如果为空，则说明需要新建并通知
            remoteUser = new RCRemoteUserImpl(uid, "");
            addRemoteUser(mBaseRoom, remoteUser);
            List<RCRTCInputStream> publishResource = new ArrayList<>();
            for (MediaResourceInfo mediaResourceInfo : publishResourceList) {
                RCRTCInputStream avInputStream = createRTCInputStream(uid, mediaResourceInfo);
                remoteUser.addStream(avInputStream);
                publishResource.add(avInputStream);
            }
            if (mMainRoomEventsListener != null) {
                mMainRoomEventsListener.onRemoteUserPublishResource(remoteUser, publishResource);
            } else {
                if (mOtherRoomEventsListener != null) {
                    mOtherRoomEventsListener.onRemoteUserPublishResource((RCRTCOtherRoom) mBaseRoom, remoteUser, publishResource);
                }
            }
        }
    }

    /*筛选本地已订阅流中的异常流*/
    private List<RCRTCInputStream> filterExceptionalStreams(List<RCRTCInputStream> remoteStreams, List<MediaResourceInfo> publishResourceList) {
        // Returns held streams whose media type and tag match some published entry and which are
        // currently SUBSCRIBED. A stream matching two entries is added twice. Either list being
        // empty yields an empty list, never null.
        List<RCRTCInputStream> needUnSubscribeStreams = new ArrayList<>();
        if (!RongRTCUtils.isEmpty(remoteStreams) && !RongRTCUtils.isEmpty(publishResourceList)) {
            for (MediaResourceInfo mediaResourceInfo : publishResourceList) {
                for (RCRTCInputStream rongRTCAVInputStream : remoteStreams) {
                    if (mediaResourceInfo.getType().equals(rongRTCAVInputStream.getMediaType())
                            && mediaResourceInfo.getTag().equals(rongRTCAVInputStream.getTag())) {
                        if (((RCInputStreamImpl) rongRTCAVInputStream).getSubscribeState() ==
                                RCRTCSubscribeState.SUBSCRIBED) {
                            needUnSubscribeStreams.add(rongRTCAVInputStream);
                        }
                    }
                }
            }
        }
        return needUnSubscribeStreams;
    }

    /**
     * 是否需要通知应用层有新发布的资源
     * true :   发布列表中存在已持有的流中没有的 tag/mediaType
     * false :  不用通知
     *
     * @param remoteStreams          remoteUser.getStreams()
     * @param publishResourceList    收到onPublishResourceMessage的流的列表
     */
    private boolean needNotifyPublishResource(List<RCRTCInputStream> remoteStreams, List<MediaResourceInfo> publishResourceList) {
        // Example: held audio with tag t, published audio t plus video t. The audio entry finds a
        // match, but the video entry does not, so the method returns true. Published audio t alone
        // would return false. An empty published list returns false, and an empty held list with
        // any entries returns true.
        if (!RongRTCUtils.isEmpty(publishResourceList)) {
            if (RongRTCUtils.isEmpty(remoteStreams)) {
                return true;
            }
            for (MediaResourceInfo mediaResourceInfo : publishResourceList) {
                boolean alreadyHave = false;
                for (RCRTCInputStream rongRTCAVInputStream : remoteStreams) {
                    if (mediaResourceInfo.getType().equals(rongRTCAVInputStream.getMediaType())
                            && mediaResourceInfo.getTag().equals(rongRTCAVInputStream.getTag())) {
                        alreadyHave = true;
                        break;
                    }
                }
                if (!alreadyHave) {
                    return true;
                }
            }
        }
        return false;
    }

    private RCRTCInputStream createRTCInputStream(String uid, MediaResourceInfo mediaResourceInfo) {
        RCRTCInputStream avInputStream;
        // Only VIDEO yields a video stream; every other media type, including any type added
        // later, yields an audio stream.
        if (mediaResourceInfo.getType() == RCRTCMediaType.VIDEO) {
            avInputStream = new RCVideoInputStreamImpl(uid, mediaResourceInfo);
        } else {
            avInputStream = new RCRTCAudioInputStreamImpl(uid, mediaResourceInfo);
        }
        return avInputStream;
    }

    /**
     * Dispatches on the concrete room class, since the base room type does not expose user
     * mutation here. A null room or another room class is silently ignored; removeRemoteUser below
     * follows the same rule.
     */
    private void addRemoteUser(RCRTCBaseRoom baseRoom, RCRTCRemoteUser remoteUser) {
        if (baseRoom != null) {
            if (baseRoom instanceof RCRoomImpl) {
                ((RCRoomImpl) baseRoom).addRemoteUser(remoteUser);
            } else if (baseRoom instanceof RCOtherRoomImpl) {
                ((RCOtherRoomImpl) baseRoom).addRemoteUser(remoteUser);
            }
        }
    }

    private void removeRemoteUser(RCRTCBaseRoom baseRoom, String remoteUserId) {
        if (baseRoom != null) {
            if (baseRoom instanceof RCRoomImpl) {
                ((RCRoomImpl) baseRoom).removeRemoteUser(remoteUserId);
            } else if (baseRoom instanceof RCOtherRoomImpl) {
                ((RCOtherRoomImpl) baseRoom).removeRemoteUser(remoteUserId);
            }
        }
    }

    /**
     * 其他房间成员结束邀请通知
     *
     * @param messageContent
     */
    private void endInviteNotify(EndInviteMessage messageContent) {
        ReportUtil.libStatus(ReportUtil.TAG.END_INVITE, "EndInviteMessage", messageContent != null ? messageContent.toString() : "null");
        String roomId = "";
        String uid = "";
        // A null message gives an empty invite info and the method does nothing beyond the report.
        String inviteInfo = messageContent != null ? messageContent.getInviteInfo() : "";

        if (!TextUtils.isEmpty(inviteInfo)) {
            JSONObject obj;
            String extra = "";
            try {
                obj = new JSONObject(inviteInfo);
                // The remote side is chosen by comparing against the main room ID. If the inviter
                // room is not ours, it is the remote room; otherwise the invitee room is used when
                // it is not ours. Both cases read the "userId" key. When both IDs equal ours, or
                // parsing fails, roomId stays empty.
                if (!mMainRoomId.equals(obj.optString("inviterRoomId"))) {
                    roomId = obj.optString("inviterRoomId");
                    uid = obj.optString("userId");
                } else if (!mMainRoomId.equals(obj.optString("inviteeRoomId"))) {
                    roomId = obj.optString("inviteeRoomId");
                    uid = obj.optString("userId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Cleanup runs only when the message arrived in the main room, and it runs even when
            // roomId is empty. The finish event additionally needs both a room ID and a user ID.
            if (mBaseRoom instanceof RCRoomImpl) {
                ((RCRoomImpl) mBaseRoom).removeOtherRoomId(roomId);
                mMultiRoomManager.getRoomAttributesElement().remove(roomId);
            }
            if (!TextUtils.isEmpty(roomId)
                    && !TextUtils.isEmpty(uid)) {
                if (mMainRoomEventsListener != null) {
                    mMainRoomEventsListener.onFinishOtherRoom(roomId, uid);
                }
            }
        }
    }

    /**
     * 其他房间成员邀请超时通知
     *
     * @param messageContent
     */
    private void inviteTimeoutNotify(InviteTimeoutMessage messageContent) {

        messageContent.getInviteSessionId();
        // Only cache cleanup and statistics happen here; no listener event is raised for a
        // timeout.
        String inviteInfo = messageContent.getInviteInfo();

        if (!TextUtils.isEmpty(inviteInfo)) {
            JSONObject obj;
            String inviterUserId = "";
            String inviteeUserId = "";
            String inviterRoomId = "";
            String inviteeRoomId = "";

            try {
                obj = new JSONObject(inviteInfo);
                if (obj.has("inviterRoomId")) {
                    inviterRoomId = obj.getString("inviterRoomId");
                }
                if (obj.has("inviterUserId")) {
                    inviterUserId = obj.getString("inviterUserId");
                    // Drops the cached incoming invite from this inviter, the same entry that
                    // inviteNotify stores and cancelInviteNotify also removes.
                    mMultiRoomManager.getInviteNotifyMessageElement().remove(inviterUserId);
                }
                if (obj.has("inviteeRoomId")) {
                    inviteeRoomId = obj.getString("inviteeRoomId");
                }
                if (obj.has("inviteeUserId")) {
                    inviteeUserId = obj.getString("inviteeUserId");
                    // Removing the pending outgoing invite for the invitee returns its start time,
                    // if one was recorded. Example: started at 1000 ms, and the timeout arrives at
                    // 31000 ms, so the reported timeout is 30000 ms. With no recorded entry,
                    // nothing is reported.
                    InviteMessageElement.InviteTimeoutStatistics inviteTimeoutStatistics = mMultiRoomManager.getInviteMessageElement().remove(inviteeUserId);
                    if (inviteTimeoutStatistics != null) {
                        // 上报邀请超时
                        long endInviteTime = System.currentTimeMillis();
                        long timeout = endInviteTime - inviteTimeoutStatistics.getStartInviteTime();
                        ReportUtil.appRes(ReportUtil.TAG.INVITETIMEOUT, RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "endInviteTime", "timeout"),
                                inviteeRoomId, inviteeUserId,
                                endInviteTime, timeout);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 收到其他房间对本房间的邀请 –取消邀请通知
     *
     * @param messageContent
     */
    private void cancelInviteNotify(CancelInviteMessage messageContent) {
        ReportUtil.libStatus(ReportUtil.TAG.CANCEL_INVITE, "CancelInviteMessage", messageContent != null ? messageContent.toString() : "null");
        String inviteInfo = messageContent != null ? messageContent.getInviteInfo() : "";
        if (!TextUtils.isEmpty(inviteInfo)) {
            JSONObject obj;
            String extra = "";
            String inviterRoomId = "";
            String inviterUserId = "";
            try {
                obj = new JSONObject(inviteInfo);
                if (obj.has("inviterRoomId")) {
                    inviterRoomId = obj.getString("inviterRoomId");
                }
                if (obj.has("inviterUserId")) {
                    inviterUserId = obj.getString("inviterUserId");
                    // Removing the cached invite mirrors inviteNotify, so a cancelled invitation
                    // no longer appears among the pending incoming invites.
                    mMultiRoomManager.getInviteNotifyMessageElement().remove(inviterUserId);
                }
                if (obj.has("extra")) {
                    extra = obj.getString("extra");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The cancel event needs both inviter IDs. A missing or unparsable invite info, or
            // missing keys, suppresses the event but keeps any cache removal already done.
            if (!TextUtils.isEmpty(inviterRoomId)
                    && !TextUtils.isEmpty(inviterUserId)) {
                if (mMainRoomEventsListener != null) {
                    mMainRoomEventsListener.onCancelRequestOtherRoom(inviterRoomId, inviterUserId, extra);
                }
            }
        }
    }

    /**
     * 作为邀请方，收到其他房间成员入会应答通知
     *
     * @param messageContent
     */
    private void inviteAnswerNotify(InviteAnswerMessage messageContent) {
        ReportUtil.libStatus(ReportUtil.TAG.ANSWER_INVITE, "InviteAnswerMessage", messageContent != null ? messageContent.toString() : "null");
        if (messageContent == null) {
            FinLog.e(TAG, "inviteAnswerNotify . InviteAnswerMessage is empty .");
            return;
        }
        int answerCode;
        String inviteInfo;

        answerCode = messageContent.getAnswerCode();
        inviteInfo = messageContent.getInviteContent();

        JSONObject obj;
        String extra = "";
        String inviteeRoomId = "";
        String inviteeUserId = "";
        String inviterRoomId = "";
        String inviterUserId = "";

        PKInfo pkInfo = messageContent.getPKInfo();

        if (null != pkInfo) {
            // Answer code 1 means accepted: only then are the PK details stored as room
            // attributes. The same comparison is passed to the listener as the accept flag.
            if (answerCode == 1) {
                mMultiRoomManager.getRoomAttributesElement().put(pkInfo);
            }
            // The PK info provides all four IDs. The JSON invite content may then override the
            // invitee IDs and supply the extra field, while the inviter IDs always come from the
            // PK info.
            inviteeRoomId = pkInfo.getInviteeRoomId();
            inviteeUserId = pkInfo.getInviteeUserId();
            inviterRoomId = pkInfo.getInviterRoomId();
            inviterUserId = pkInfo.getInviterUserId();
        } else {
            FinLog.e(TAG, "inviteAnswerNotify.KV is empty.inviteContent: " + inviteInfo);
        }
        if (!TextUtils.isEmpty(inviteInfo)) {
            try {
                obj = new JSONObject(inviteInfo);
                if (obj.has("extra")) {
                    extra = obj.getString("extra");
                }
                if (obj.has("inviteeUserId")) {
                    inviteeUserId = obj.getString("inviteeUserId");
                }
                if (obj.has("inviteeRoomId")) {
                    inviteeRoomId = obj.getString("inviteeRoomId");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Without an invitee room and user, the answer is dropped. Otherwise the pending outgoing
        // invite is removed, so inviteTimeoutNotify will not report this invitee later, and the
        // main-room listener is told the result.
        if (!TextUtils.isEmpty(inviteeRoomId)
                && !TextUtils.isEmpty(inviteeUserId)) {
            mMultiRoomManager.getInviteMessageElement().remove(inviteeUserId);
            if (mMainRoomEventsListener != null) {
                mMainRoomEventsListener.onResponseJoinOtherRoom(inviterRoomId, inviterUserId,
                        inviteeRoomId, inviteeUserId, answerCode == 1, extra);
            }
        }
    }

    private void inviteNotify(InviteMessage messageContent) {
        ReportUtil.libStatus(ReportUtil.TAG.INVITE, "InviteMessage", messageContent != null ? messageContent.toString() : "null");
        if (messageContent == null) {
            FinLog.e(TAG, "inviteNotify . InviteAnswerMessage is empty .");
            return;
        }
        InviteInfo inviteInfo = messageContent.getInviteInfo();
        // An invite is only accepted with both inviter room and inviter user IDs. It is cached by
        // inviter user ID, replacing any earlier invite from that user, until a cancel or timeout
        // message removes it, and then reported with the message's extra.
        if (inviteInfo != null && !TextUtils.isEmpty(inviteInfo.getInviterRoomId())
                && !TextUtils.isEmpty(inviteInfo.getInviterUserId())) {
            // 缓存邀请消息
            mMultiRoomManager.getInviteNotifyMessageElement().put(inviteInfo.getInviterUserId(), messageContent);
            if (mMainRoomEventsListener != null) {
                mMainRoomEventsListener.onRequestJoinOtherRoom(inviteInfo.getInviterRoomId()
                        , inviteInfo.getInviterUserId(), messageContent.getExtra());
            }
        } else {
            FinLog.e(TAG, "InviteInfo is empty.");
        }
    }
}
