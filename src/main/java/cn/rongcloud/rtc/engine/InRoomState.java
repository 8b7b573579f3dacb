/*
 * Runs the engine while it is inside a room: handleMessage turns each integer message code into an
 * action on the main room, on joined other rooms, on CDN and mix settings, or on the local
 * streams. Publish, subscribe and reconnect work goes through mActionQueue or mRTCCore, and their
 * asynchronous results come back through sendMessage as further codes that this same handleMessage
 * handles. The state shares mRoom, mLocalUser, mLiveInfo and wisseStartTime. enter must run first
 * to bind the room and local user. releaseRoom nulls them and moves the engine to the
 * disconnecting state, and switchToAudienceSuccess moves it to idle.
 */
package cn.rongcloud.rtc.engine;

import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import cn.rongcloud.rtc.api.RCRTCBaseRoom;
import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.IRCRTCSwitchRoleDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCConnectionState;
import cn.rongcloud.rtc.base.RCRTCJoinType;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCOtherRoomImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCLiveInfoImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCTinyVideoOutStream;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.earmonitor.EarMonitorManager;
import cn.rongcloud.rtc.engine.action.PubSubAction;
import cn.rongcloud.rtc.engine.action.PubSubActionQueue;
import cn.rongcloud.rtc.engine.tools.HandleRTCMsgTools;
import cn.rongcloud.rtc.engine.tools.multiroom.InviteMessageElement;
import cn.rongcloud.rtc.plugin.VoiceBeautifierPlugin;
import cn.rongcloud.rtc.proto.APIType;
import cn.rongcloud.rtc.proxy.message.messagebeans.CDNResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.ResourceTools;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.IStreamResource;
import cn.rongcloud.rtc.webrtc.MediaCommonParams;

import com.google.gson.Gson;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RTCEngine加入房间状态
 */
public class InRoomState extends AbstractBaseState {
    private static final String TAG = "InRoomState";
    /**
     * The main room's local user, taken from mRoom in enter and set to null in releaseRoom; nearly
     * every method dereferences it, so they assume enter has run since the last release.
     */
    private RCLocalUserImpl mLocalUser;
    /**
     * Built once per state object in the constructor. It is cleared on enter, releaseRoom and
     * switchToAudienceSuccess so that no queued action outlives the room it was offered for.
     */
    private PubSubActionQueue mActionQueue;
    private RCRoomImpl mRoom;
    /**
     * Live info from the last successful publish. setAudioQualityMixConfig and
     * sendModifyResourceToMediaServer read its config URL and stop early while it is null, and
     * both release paths reset it.
     */
    private RCRTCLiveInfo mLiveInfo = null;
    /**
     * Replaced with a new instance on every enter and used only for code 7000, where incoming IM
     * messages are handed over for RTC processing.
     */
    private HandleRTCMsgTools mReceivedMsgTools; //接收的处理消息的工具

    public InRoomState(RTCEngineImpl engine) {
        super(engine);
        mActionQueue = new PubSubActionQueue(this);
    }

    /**
     * Second-resolution time at which the voice beautifier was enabled, or -1 while it is not
     * running. Code 5021 sets it, and disabling or leaving the room (9000) reports the interval
     * and resets it.
     */
    private volatile long wisseStartTime = -1;

    @Override
    public void enter() {
        // The room and local user are read from the engine before the queue is cleared, because
        // later handlers and queued actions dereference both fields.
        mRoom = mEngine.mRoom;
        mLocalUser = mRoom.getLocalUser();
        mActionQueue.clear();
        mReceivedMsgTools = new HandleRTCMsgTools(this);
        wisseStartTime = -1;
        super.enter();
    }

    @Override
    public boolean handleMessage(Message msg, MsgObjectWraper obj) {
        // Each handled code ends at the shared return true; only unknown codes return false, which
        // leaves the message unhandled by this state.
        switch (msg.what) {
            // The pending deferred messages are dropped and this message is deferred again, so it
            // is kept for handling after releaseRoom moves the engine into the disconnecting
            // state.
            case 1011:
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(msg);
                releaseRoom(null);
                break;
            case 2010:
                mEngine.mRTCCore.setRTCStatusReportListener((IRCRTCStatusReportListener) obj.getData());
                break;
            case 2011:
                mEngine.mRTCCore.setRTCStatusReportListener(null);
                break;
            case 2060:
                // Payload order is user id, tag, media type, track; addTrack finds the owning room
                // from the user id.
                addTrack((String) obj.getData(0), (String) obj.getData(1),
                        (RCRTCMediaType) obj.getData(2), (MediaStreamTrack) obj.getData(3));
                break;
            case 2061: {
                RCRTCParamsType.AudioQuality audioQuality = (RCRTCParamsType.AudioQuality) obj.getData();
                // A null quality is ignored. Otherwise the bitrate is stored as the local value
                // before the kind 10 action is queued, so that the action can read the new
                // bitrate.
                if (audioQuality != null) {
                    mEngine.mConfig.audioBitrate.setLocalValue(audioQuality.getBitrate());
                    mActionQueue.offer(10, null, null);
                }
                break;
            }
            case 2062: {
                MediaConstraints audioConstraints = (MediaConstraints) obj.getData();
                if (audioConstraints != null) {
                    mEngine.mRTCCore.updateAudioConstraints(audioConstraints);
                }
                break;
            }
            // 2063 and 2064 are posted by reExchangeSDP; both complete the caller's callback with
            // a null payload.
            case 2063:
                ((IRCRTCResultDataCallback) obj.getData()).onSuccess(null);
                break;
            case 2064:
                ((IRCRTCResultDataCallback) obj.getData()).onFailed(null);
                break;
            case 2065: {
                // The payload is the mix audio bitrate; setAudioQualityMixConfig only acts once a
                // live info exists.
                setAudioQualityMixConfig((int) obj.getData());
                break;
            }
            case 2070: {
                // Starts the signal join; the outcome comes back as 2071, carrying the room type,
                // the user list, the extra parameters and the callback.
                joinOtherRoom((String) obj.getData(0),
                        (IRCRTCResultDataCallback<RCRTCOtherRoom>) obj.getData(1));
            }
            break;
            case 2071: {
                Map<String, Object> joinOtherSuccess_exParams = (Map<String, Object>) obj.getData(3);
                IRCRTCResultDataCallback joinOtherRoomSuccess_callback = (IRCRTCResultDataCallback) obj.getData(4);
                // Without the extra parameters the session id and room data cannot be read, so the
                // join is failed with a parameter error and no other room object is created.
                if (null == joinOtherSuccess_exParams) {
                    onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, joinOtherRoomSuccess_callback);
                    break;
                }
                onJoinOtherRoomSuccess((String) obj.getData(0),
                        (RCRTCRoomType) obj.getData(1),
                        (List<RTCUser>) obj.getData(2),
                        joinOtherSuccess_exParams,
                        joinOtherRoomSuccess_callback);
            }
            break;
            case 2072: {
                // Payload is other room id, notify-finished flag and callback; leaveOtherRoom
                // always continues through 2079.
                leaveOtherRoom((String) obj.getData(0),
                        (Boolean) obj.getData(1),
                        (IRCRTCResultCallback) obj.getData(2));
            }
            break;
            case 2073: {
                sendRequestJoinOtherRoomMessage(obj);
            }
            break;
            case 2074: {
                sendCancelRequestJoinOtherRoomMessage(obj);
            }
            break;
            case 2075: {
                responseJoinOtherRoom(obj);
            }
            break;
            // 2076 and 2077 are posted by joinOtherExchangeRemoteSDP; 2077 carries the callback at
            // index 0 and the error at index 1.
            case 2076:
                ((IRCRTCResultDataCallback) obj.getData()).onSuccess(null);
                break;
            case 2077:
                ((IRCRTCResultDataCallback) obj.getData(0)).onFailed((RTCErrorCode) obj.getData(1));
                break;
            case 2078: {
                // Sent when pinging an other room fails. The other room is removed from the
                // manager and released, its id is dropped from the main room, and the listener is
                // told the main room was kicked with IM_DISCONNECTED, although the main room
                // itself is not released here.
                String otherRoomId = (String) obj.getData(0);
                int pingErrorCode = (int) obj.getData(1);
                FinLog.e(TAG, "otherRoomId :" + otherRoomId + " pingErrorCode :" + pingErrorCode);
                //后台或消息失败，踢出房间状态
                RCOtherRoomImpl otherRoom = (RCOtherRoomImpl) getMultiRoomManager().getBaseRoomElemet().remove(otherRoomId);
                if (otherRoom != null) {
                    otherRoom.release();
                }
                if(mRoom != null){
                    mRoom.removeOtherRoomId(otherRoomId);
                    if(RTCEngineImpl.getInstance().getEngineEventListener() != null){
                        RTCEngineImpl.getInstance().getEngineEventListener().onKicked(getRoomId(), RCRTCParamsType.RCRTCKickedReason.IM_DISCONNECTED);
                    }
                }
            }
            break;
            case 2079: {
                sendleaveOtherRoomMessage((RCOtherRoomImpl) obj.getData(0),
                        (Boolean) obj.getData(1),
                        (IRCRTCResultCallback) obj.getData(2));
            }
            break;
            case 2088: {
                // Only the earphone flag is passed; the second argument is null, so no result is
                // reported.
                mEngine.mRTCCore.setEarphoneOn((boolean) obj.getData(), null);
                break;
            }
            case 3000:
                // 3000 and 3010 both queue a kind 1 action with the stream list and callback; they
                // differ only in the callback type the sender supplies.
                mActionQueue.offer(1, (List) obj.getData(0),
                        (IRCRTCFailedCallback) obj.getData(1));
                break;
            case 3001:
                // Posted by publishStreams on success with the requested streams, the media infos,
                // the live info and the callback, in that order.
                onPublishStreamsSuccess((List) obj.getData(0), (List) obj.getData(1), (RCRTCLiveInfo) obj.getData(2),
                        (IRCRTCResultDataCallback) obj.getData(3));
                break;
            case 3002:
            // These are the failure messages of publish, unpublish, subscribe and unsubscribe.
            // Their payloads put the error and the callback in different slots, so onPubSubFailed
            // finds both by type instead of by index.
            case 3082:
            case 4002:
            case 4042:
                onPubSubFailed(msg, obj);
                break;
            case 3010:
                mActionQueue.offer(1, (List) obj.getData(0),
                        (IRCRTCResultDataCallback) obj.getData(1));
                break;
            case 3050: {
                // Exchanging video size only makes sense with a published video stream. With none,
                // the request is reported and dropped, and no kind 7 action is queued.
                List<IStreamResource> pubList = getAllPubStreams();
                boolean hasPublishedVideoStream = false;
                for (IStreamResource stream : pubList) {
                    if (stream.getMediaType() == RCRTCMediaType.VIDEO) {
                        hasPublishedVideoStream = true;
                        break;
                    }
                }
                if (!hasPublishedVideoStream) {
                    ReportUtil.libStatus(ReportUtil.TAG.EXCHANGEVIDEOSIZE, "roomId|desc", getRoomId(), "hasn't publish video stream");
                    break;
                }
                mActionQueue.offer(7, null, null);
                break;
            }
            case 3051:
                ((IRCRTCResultDataCallback) obj.getData(1)).onSuccess(null);
                break;
            case 3080:
            case 3083:
                // Both codes queue a kind 2 action with the stream list and callback.
                mActionQueue.offer(2, (List) obj.getData(0),
                        (IRCRTCResultCallback) obj.getData(1));
                break;
            case 3081:
                onUnpublishedStreamsSuccess((List) obj.getData(0), (List) obj.getData(1),
                        (IRCRTCResultDataCallback) obj.getData(2));
                break;
            case 3090:
                // The single input stream at index 1 is wrapped in a one-element list, and the
                // value at index 0 is passed to the queue as an extra argument.
                mActionQueue.offer(6, Collections.singletonList((RCRTCInputStream) obj.getData(1)), obj.getData(0),
                        (IRCRTCResultCallback) obj.getData(2));
                break;
            case 3091:
            // 3091 comes from switchStream and 4001 from onSubScribeStreams; both mark every
            // stream in the list as subscribed.
            case 4001:
                onSubscribeStreamSuccess((List) obj.getData(0), (IRCRTCResultDataCallback) obj.getData(1));
                break;
            case 3092:
                // The stream types are reverted before the callback fails, so the caller sees the
                // streams back in their previous type when its failure callback runs.
                onSwitchStreamFailed((boolean) obj.getData(0), (List<RCRTCStream>) obj.getData(1));
                onPubSubFailed(msg, obj);
                break;
            case 3100:
                sendModifyResourceSignal((RCOutputStreamImpl) obj.getData(0), (Boolean) obj.getData(1));
                break;
            case 3301: {
                // When both Integer values are null, only the remote first-frame event without
                // sizes fires. Otherwise the user id at index 0 decides between the local event
                // (matches the local user) and the remote event with the two sizes.
                if (null == obj.getData(2) && null == obj.getData(3)) {
                    mRoom.getEventsListener().onFirstRemoteVideoFrame((String) obj.getData(0), (String) obj.getData(1));
                } else {
                    if (TextUtils.equals((String) obj.getData(0), mLocalUser.getUserId())) {
                        mRoom.getEventsListener().onFirstLocalVideoFrame((String) obj.getData(1), (Integer) obj.getData(2),
                                (Integer) obj.getData(3));
                    } else {
                        mRoom.getEventsListener().onFirstRemoteVideoFrame((String) obj.getData(0), (String) obj.getData(1),
                                (Integer) obj.getData(2), (Integer) obj.getData(3));
                    }
                }
                break;
            }
            // Accepted with no action so that it still counts as handled.
            case 3302:
                break;
            case 3303: {
                // 3303 to 3305 forward attribute operations to SignalManager with the target room
                // id taken from the last payload slot (index 5, 4 and 3 respectively). 3305 reads
                // with OUTER_DATA, while the reconnect path reads with INNER_DATA.
                SignalManager.getInstance().setAttributeValue((String) obj.getData(5),
                        (RCAttributeType) obj.getData(0),
                        (String) obj.getData(1),
                        (String) obj.getData(2),
                        (MessageContent) obj.getData(3),
                        (IRCRTCResultCallback) obj.getData(4));
                break;
            }
            case 3304: {
                SignalManager.getInstance().deleteAttributes((String) obj.getData(4),
                        (RCAttributeType) obj.getData(0),
                        (List<String>) obj.getData(1),
                        (MessageContent) obj.getData(2),
                        (IRCRTCResultCallback) obj.getData(3));
                break;
            }
            case 3305: {
                SignalManager.getInstance().getAttributes((String) obj.getData(3),
                        (RCAttributeType) obj.getData(0),
                        (List<String>) obj.getData(1),
                        APIType.OUTER_DATA,
                        (IRCRTCResultDataCallback) obj.getData(2));
                break;
            }
            case 3306: {
                // Unlike the attribute codes, the IM signal and the inner data write always target
                // the main room id.
                SignalManager.getInstance().sendIMSignal(mRoom.getRoomId(),
                        (MessageContent) obj.getData(0),
                        (IRongCoreCallback.ISendMessageCallback) obj.getData(1));
                break;
            }
            case 3307: {
                SignalManager.getInstance().rtcPutInnerData(mRoom.getRoomId(),
                        (RCAttributeType) obj.getData(0),
                        (String) obj.getData(1),
                        (String) obj.getData(2),
                        (MessageContent) obj.getData(3),
                        (IRCRTCResultCallback) obj.getData(4));
                break;
            }
            case 3308: {
                mRoom.getEventsListener().onFirstRemoteAudioFrame((String) obj.getData(0), (String) obj.getData(1));
                break;
            }
            case 4000:
                // 4000 queues a kind 3 action and 4040 a kind 5 action, each with the stream list
                // and callback.
                mActionQueue.offer(3, (List) obj.getData(0),
                        (IRCRTCResultCallback) obj.getData(1));
                break;
            case 4040:
                mActionQueue.offer(5, (List) obj.getData(0),
                        (IRCRTCResultCallback) obj.getData(1));
                break;
            case 4041:
                onUnsubscribeResourcesSuccess((List) obj.getData(0), (IRCRTCResultDataCallback) obj.getData(1));
                break;
            case 5020: {
                // The inner CDN flag comes from the room's current CDN info and is false when the
                // room has none, so the MCU config path keeps the existing choice when it
                // rebroadcasts.
                setMCUConfig((String) obj.getData(0),
                        mRoom.getRoomId(),
                        mRoom.getSessionId(),
                        (String) obj.getData(1),
                        null == mRoom.getCDNResourceInfo() ? false : mRoom.getCDNResourceInfo().isEnableInnerCDN(),
                        (IRCRTCResultCallback) obj.getData(2));
            }
            break;
            case 5021: {
                VoiceBeautifierPlugin voiceBeautifierPlugin = RTCEngineImpl.getInstance().getVoiceBeautyPlugin();
                boolean isEnable = (Boolean) obj.getData(0);
                // With no plugin nothing happens and the callback is never called. A result of 0
                // is success. The SERVER_NOT_CONFIG_WISSE value is passed on as that error and
                // breaks out of the switch, which also skips the timing below. Any other non-zero
                // result becomes UnknownError.
                if(null != voiceBeautifierPlugin) {
                    int result = voiceBeautifierPlugin.sdkEnable(isEnable);
                    IRCRTCResultCallback callback = (IRCRTCResultCallback) obj.getData(1);
                    if(null != callback) {
                        if(0 == result) {
                            callback.onSuccess();
                        } else {
                            if (RTCErrorCode.SERVER_NOT_CONFIG_WISSE.getValue() == result) {
                                callback.onFailed(RTCErrorCode.SERVER_NOT_CONFIG_WISSE);
                                break;
                            }
                            callback.onFailed(RTCErrorCode.UnknownError);
                        }
                    }

                    // Enabling records the start second. Disabling with a start recorded reports
                    // both ends and resets to -1. For example, enabled at 1000 s and disabled at
                    // 1060 s reports start 1000 and end 1060.
                    if(isEnable){
                        wisseStartTime = System.currentTimeMillis() / 1000;
                    } else {
                        if(-1 != wisseStartTime){
                            long time = System.currentTimeMillis() / 1000;
                            ReportUtil.libStatus(ReportUtil.TAG.VOICE_BEAUTIFIER_REPORT, "reason|startTime|endTime", "user call disable", wisseStartTime, time);
                            SignalManager.getInstance().reportWisseInfo(mRoom.getRoomId(), mRoom.getRoomType().getRoomType(), mRoom.getSessionId(), wisseStartTime, System.currentTimeMillis() / 1000);
                            wisseStartTime = -1;
                        }
                    }
                }
                break;
            }
            case 5035:
                // The request result comes back as 5051 on success or 5036 on failure.
                enableInnerCDN((String) obj.getData(0),
                        mRoom.getRoomId(),
                        mRoom.getSessionId(),
                        (String) obj.getData(1),
                        (Boolean) obj.getData(2),
                        (IRCRTCResultCallback) obj.getData(3));
                break;
            case 5036:
                // 5036 (from enableInnerCDN) has the error first, while 5037 (from
                // CDNServerBroadcast) has the callback first, hence the swapped indexes.
                onFailedCallback((RTCErrorCode) obj.getData(0),
                        (IRCRTCFailedCallback) obj.getData(1));
                break;
            case 5037: {
                onFailedCallback((RTCErrorCode) obj.getData(1),
                        (IRCRTCResultCallback) obj.getData(0));
                break;
            }
            case 5038: {
                // Posted by CDNServerBroadcast on success with the pull URL that already contains
                // the enableInnerCDN flag; it is stored before the caller is told it succeeded.
                mRoom.updateCDNResourceInfo(getRoomId(), (String) obj.getData(0));
                onSuccessCallback((IRCRTCResultCallback) obj.getData(1));
                break;
            }
            case 5051: {
                // Payload is pull URL, inner CDN flag and callback from enableInnerCDN;
                // enableInnerCDNSuccess decides whether to broadcast.
                enableInnerCDNSuccess((String) obj.getData(0),
                        (Boolean) obj.getData(1),
                        (IRCRTCResultCallback) obj.getData(2));
            }
            break;
            case 5052: {
                mRoom.getEventsListener().onReportFirstFrame((RCRTCInputStream) obj.getData(0), (RCRTCMediaType) obj.getData(1));
                break;
            }
            // The same Message is re-posted under code 5074 and deferred before the transition, so
            // that it is handled by the switching state rather than by this one.
            case 5060: {
                // 等待切换完成消息
                msg.what = 5074;
                mEngine.deferMessage(msg);
                mEngine.transitionTo(mEngine.mSwitching);
                break;
            }
            case 5067: {
                // This code carries its payload in msg.obj directly: a Pair of the stream list and
                // the switch-role callback.
                switchToBroadcasterPublish((Pair) msg.obj);
                break;
            }
            case 5068: {
                // 5068 and 5069 are the publish results of switchToBroadcasterPublish. A failure
                // reports the kicked callback and then releases the whole room.
                onSuccessCallback((RCRTCLiveInfo) obj.getData(0), (IRCRTCSwitchRoleDataCallback) obj.getData(1));
                break;
            }
            case 5069: {
                onKickedCallback((IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo>) obj.getData());
                releaseRoom(null);
                break;
            }
            case 5076: {
                // The flag is the camera mute state sent to the media server for the default video
                // stream.
                sendModifyResourceToMediaServer((boolean) obj.getData());
                break;
            }
            case 5077: {
                // Fetches fresh user data for a remote user of an other room; the outcome always
                // returns as 5078.
                RCRTCOtherRoom otherRoom = (RCRTCOtherRoom) obj.getData(0);
                RCRTCRemoteUser remoteUser = (RCRTCRemoteUser) obj.getData(1);
                getRTCUserData(otherRoom, remoteUser);
                break;
            }
            case 5078: {
                RCRTCOtherRoom room = (RCRTCOtherRoom) obj.getData(0);
                RCRemoteUserImpl remoteUserImpl = (RCRemoteUserImpl) obj.getData(1);
                String localUserData = (String) obj.getData(2);
                // Resources are parsed only when uris came back. The user is added and the joined
                // event fires in every case, but the publish event fires only when uris were
                // present, so a failed fetch yields a joined user with no streams announced.
                if (!TextUtils.isEmpty(localUserData)) {
                    RCRemoteUserImpl.changeRemoteUsers(remoteUserImpl, localUserData);
                }
                ((RCOtherRoomImpl) room).addRemoteUser(remoteUserImpl);
                if (((RCOtherRoomImpl) room).getRCRoomListener() != null) {
                    ((RCOtherRoomImpl) room).getRCRoomListener().onUserJoined(room, remoteUserImpl);
                }
                if (!TextUtils.isEmpty(localUserData) && ((RCOtherRoomImpl) room).getRCRoomListener() != null) {
                    ((RCOtherRoomImpl) room).getRCRoomListener().onRemoteUserPublishResource(room, remoteUserImpl, remoteUserImpl.getStreams());
                }
                break;
            }
            case 6000: {
                EarMonitorManager manager = (EarMonitorManager) obj.getData(0);
                Boolean enable = (Boolean) obj.getData(1);
                if(null != manager && null != enable) {
                    // The record audio source is compared before and after toggling ear
                    // monitoring, and the audio input is reset only when the toggle actually
                    // changed it.
                    int oldSource = mEngine.getRecordAudioSource();
                    manager.enable(enable);
                    int newSource = mEngine.getRecordAudioSource();
                    if(oldSource != newSource) {
                        ReportUtil.libTask(ReportUtil.TAG.RESETAUDIOINPUT, "reason", "EVENT_SWITCH_ECHO");
                        mEngine.mDefaultAudioStream.resetAudioInput();
                    }
                }
                break;
            }
            case 7000:
                mReceivedMsgTools.handleRTCMessage((io.rong.imlib.model.Message) obj.getData());
                break;
            case 8000:
                // Fetches the main room's current user list; the answer returns as 8003 on success
                // or 8004 on error.
                getRTCUserData(getRoomId());
                break;
            case 8001: {
                // Posted by reconnect on success: the media infos from the pair are applied to the
                // local user before the optional callback hears of it.
                onStartReconnectSuccess((Pair<List<MediaResourceInfo>, RCRTCLiveInfo>) obj.getData(0));
                IRCRTCResultDataCallback successCallback;
                if (null != (successCallback = (IRCRTCResultDataCallback) obj.getData(1))) {
                    successCallback.onSuccess(null);
                }
                break;
            }
            case 8002:
                // reconnect posts its failure as (callback, errorCode). The engine is told of the
                // reconnect error first, then onPubSubFailed finds the callback and error by type.
                RTCEngineImpl.getInstance().engineError(RTCErrorCode.RECONNECT_ERROR);
                onPubSubFailed(msg, obj);
                break;
            case 8003:
                onReJoinRoomSuccess((List<RTCUser>) obj.getData());
                break;
            case 8004: {
                // Even when the user list could not be fetched, a forced reconnect is still
                // queued, just without the user diff that 8003 performs.
                offerReconnect(true);
                break;
            }
            case 8101: {
                // Local user data and join type are passed as null when the room has no config.
                Map<String, String> localUserDatas = null;
                RCRTCJoinType joinType = null;
                if (mRoom.getRoomConfig() != null) {
                    localUserDatas = mRoom.getRoomConfig().getLocalUserDatas();
                    joinType = mRoom.getRoomConfig().getJoinType();
                }
                mRoom.getPingManager().reJoinRoom(mRoom.getRoomType(), localUserDatas, joinType);
                break;
            }
            case 8102: {
                // exParams is dereferenced without a check, so this code expects the extra
                // parameters to be present. Only the cdn_uris entry of joinRoomData is used, to
                // rebuild the room's CDN info before the same rejoin handling as 8003.
                Map<String, Object> exParams = (Map<String, Object>) obj.getData(1);
                HashMap<String, String> roomData = null;
                roomData = (HashMap<String, String>) exParams.get("joinRoomData");
                if (roomData != null && roomData.size() > 0) {
                    String tmpKey = "";
                    for (Map.Entry<String, String> entry : roomData.entrySet()) {
                        tmpKey = entry.getKey();
                        if (TextUtils.equals(tmpKey, "cdn_uris")) {
                            mRoom.setCDNResourceInfo(setCDNResourceInfo(entry.getValue()));
                        }
                    }
                }
                onReJoinRoomSuccess((List<RTCUser>) obj.getData(0));
                break;
            }
            case 8104: {
                RCRTCConnectionState state = (RCRTCConnectionState) obj.getData();
                if(RTCEngineImpl.getInstance().getEngineEventListener() != null){
                    RTCEngineImpl.getInstance().getEngineEventListener().onConnectionStateChanged(state);
                }
                break;
            }
            case 9000: {
                // Leaving while the voice beautifier runs reports its usage with reason "sdk leave
                // room" before the release, because release drops the room ids that the report
                // needs.
                if(-1 != wisseStartTime){
                    long time = System.currentTimeMillis() / 1000;
                    ReportUtil.libStatus(ReportUtil.TAG.VOICE_BEAUTIFIER_REPORT, "reason|startTime|endTime", "sdk leave room", wisseStartTime, time);
                    SignalManager.getInstance().reportWisseInfo(mRoom.getRoomId(), mRoom.getRoomType().getRoomType(), mRoom.getSessionId(), wisseStartTime, System.currentTimeMillis() / 1000);
                    wisseStartTime = -1;
                }
                releaseRoom((IRCRTCResultCallback) obj.getData());
            }
            break;
            case 9001: {
                // The kicked event fires before releaseRoom, while getRoomId still has a room to
                // report.
                if (RTCEngineImpl.getInstance().getEngineEventListener() != null) {
                    RTCEngineImpl.getInstance().getEngineEventListener().onKicked(getRoomId(), RCRTCParamsType.RCRTCKickedReason.IM_DISCONNECTED);
                }
                releaseRoom(null);
                break;
            }
            case 10000:
                // The face and voice beauty plugins are torn down first, then the message is
                // deferred and the room released the same way as for 1011.
                mEngine.unInitFaceBeautyPlugin();
                mEngine.unInitVoiceBeautyPlugin();
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(msg);
                releaseRoom(null);
                break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Sends an MCU config and inspects the reply. A reply with no pull_url, or an empty one,
     * succeeds at once. Otherwise pull_url is parsed as JSON, and only a broadcast value of 0
     * leads to CDNServerBroadcast, whose result reaches the callback through 5038 or 5037; a
     * missing broadcast counts as -1 and succeeds directly. A JSON error is reported and fails the
     * callback with JsonParseError.
     */
    private void setMCUConfig(String serverUrl,
                              final String roomId,
                              String sessionId,
                              String configJson,
                              final boolean enableInnerCDN,
                              final IRCRTCResultCallback callBack) {
        SignalManager.getInstance().setMCUConfig(serverUrl, roomId, sessionId, configJson, new IRCRTCResultDataCallback<String>() {
            @Override
            public void onSuccess(String info) {
                try {
                    String pullUrl = "";
                    JSONObject jsonObject = new JSONObject(info);
                    if (!jsonObject.has("pull_url")
                            || TextUtils.isEmpty(pullUrl = jsonObject.optString("pull_url"))) {
                        callBack.onSuccess();
                        return;
                    }
                    JSONObject objPullUrl = new JSONObject(pullUrl);
                    int broadcast = -1;
                    if (objPullUrl.has("broadcast")) {
                        broadcast = objPullUrl.optInt("broadcast");
                    }
                    if (broadcast == 0) {
                        CDNServerBroadcast(roomId, pullUrl, enableInnerCDN, callBack);
                    } else {
                        callBack.onSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ReportUtil.libError(ReportUtil.TAG.MCU_CONFIG, "code|desc",
                            RTCErrorCode.JsonParseError, e.getMessage());
                    callBack.onFailed(RTCErrorCode.JsonParseError);
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                callBack.onFailed(errorCode);
            }
        });
    }

    /**
     * Builds a mix config that contains only the audio bitrate, serialises it with Gson and posts
     * it to the live info's config URL. The outcome is only reported, with no callback, and
     * nothing is sent while mLiveInfo is null.
     */
    private void setAudioQualityMixConfig(int bitrate) {
        ReportUtil.libTask(ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG, "bitrate", bitrate);
        if (mLiveInfo == null) {
            ReportUtil.libError(ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG, "error", "liveInfo is null");
            return;
        }
        RCRTCMixConfig config = new RCRTCMixConfig();
        RCRTCMixConfig.MediaConfig mediaConfig = new RCRTCMixConfig.MediaConfig();
        RCRTCMixConfig.MediaConfig.AudioConfig audioConfig = new RCRTCMixConfig.MediaConfig.AudioConfig();
        audioConfig.setBitrate(bitrate);
        mediaConfig.setAudioConfig(audioConfig);
        config.setMediaConfig(mediaConfig);
        String configJson = new Gson().toJson(config);
        String configUri = ((RCRTCLiveInfoImpl) mLiveInfo).getConfigUrl();
        ReportUtil.libStatus(ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG, "config", configJson);
        SignalManager.getInstance().setMCUConfig(configUri, mRoom.getRoomId(), mRoom.getSessionId(), configJson, new IRCRTCResultDataCallback<String>() {
            @Override
            public void onSuccess(String s) {
                ReportUtil.libRes(ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG, "code", ReportUtil.CODE_SUCCESS);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.libError(ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG, "code", errorCode.getValue());
            }
        });
    }

    /**
     * Tells the server the link with an other room is over. The main room and local user must have
     * ids, otherwise the callback fails with a parameter error. The PK info stored for the other
     * room supplies the multi-room key and invite session id; without it the single key slot stays
     * null and the session id empty. The attribute entry is removed by multi-room key right after
     * the request is sent, without waiting for its result.
     */
    private void sendFinishOtherRoomMessage(final String otherRoomId, final IRCRTCResultCallback callBack) {
        if (mRoom == null || TextUtils.isEmpty(mRoom.getRoomId()) || mRoom.getLocalUser() == null
                || TextUtils.isEmpty(mRoom.getLocalUser().getUserId())) {
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            FinLog.e(TAG, "sendFinishOtherRoomMessage. Parameter is empty.");
            return;
        }

        String[] keys = new String[1];
        String inviteSessionId = "";
        String multiRoomKey = "";
        PKInfo pkInfo = mMultiRoomManager.getRoomAttributesElement().get(otherRoomId);
        if (pkInfo != null && !TextUtils.isEmpty(pkInfo.getInviteSessionId())) {
            multiRoomKey = pkInfo.getMultiRoomKey();
            keys[0] = multiRoomKey;
            inviteSessionId = pkInfo.getInviteSessionId();
        }

        ReportUtil.libTask(ReportUtil.TAG.FINISHOTHERROOM, "otherRoomId|multiRoomKey|inviteSessionId", otherRoomId, multiRoomKey, inviteSessionId);
        SignalManager.getInstance().finishOtherRoom(otherRoomId, "", mRoom.getRoomId(), inviteSessionId, mRoom.getLocalUser().getUserId(), keys, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                ReportUtil.libRes(ReportUtil.TAG.FINISHOTHERROOM, "otherRoomId", otherRoomId);
                onSuccessCallback(callBack);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.FINISHOTHERROOM, "otherRoomId|code", otherRoomId, errorCode.getValue());
                onFailedCallback(errorCode, callBack);
            }
        });

        mMultiRoomManager.getRoomAttributesElement().remove(multiRoomKey);
    }

    /**
     * Attaches a remote track to its input stream. The owning room (main or other) is found by
     * user id. A missing room, user or stream drops the track, and only the missing room is
     * logged. Only video tracks raise a track-added event, through the main room's events listener
     * or the other room's listener depending on the room kind.
     */
    private void addTrack(String userId, String tag, RCRTCMediaType mediaType, MediaStreamTrack track) {
        if (mLocalUser != null && !TextUtils.isEmpty(mLocalUser.getUserId())) {
            FinLog.d("BaseRoomElemet", "getRoomByUserId . localUserId :" + mLocalUser.getUserId());
        }
        RCRTCBaseRoom tmpRoom = mMultiRoomManager.getBaseRoomElemet().getRoomByUserId(userId);
        if (tmpRoom == null) {
            FinLog.e(TAG, "addTrack.Room is empty.uid :" + userId + " , tag :" + tag
                    + " , mediaType :" + mediaType.getValue());
            return;
        }
        FinLog.e(TAG, "addTrack.roomId : +" + tmpRoom.getRoomId());
        RCRTCRemoteUser remoteUser = tmpRoom.getRemoteUser(userId);
        if (remoteUser == null) {
            return;
        }
        RCRTCInputStream stream = remoteUser.getStream(tag, mediaType);
        if (stream == null) {
            return;
        }
        FinLog.d("subscribedStreams", "addTrack : " + stream.getUri());
        stream.setTrack(track);
        if (mediaType == RCRTCMediaType.VIDEO) {
            if (tmpRoom instanceof RCRTCRoom) {
                ((RCRoomImpl) tmpRoom).getEventsListener().onVideoTrackAdd(userId, tag);
            } else if (tmpRoom instanceof RCRTCOtherRoom) {
                ((RCOtherRoomImpl) tmpRoom).getRCRoomListener().onVideoTrackAdd((RCRTCOtherRoom) tmpRoom, userId, tag);
            }
        }
    }

    /**
     * Records newly published streams and completes the publish. When a live info and a default
     * audio stream exist and the audio bitrate differs from SPEECH, the mix config is updated.
     * Every published stream then takes the first media info with the same media type and tag, but
     * only the streams from this publish are started. The callback receives the live info.
     */
    private void onPublishStreamsSuccess(List<RCRTCOutputStream> streams, List<MediaResourceInfo> mediaResourceInfos,
                                         RCRTCLiveInfo liveInfo, IRCRTCResultDataCallback callback) {
        mLocalUser.addPublishedStream(streams);
        int bitrate = 32;
        mLiveInfo = liveInfo;
        if (mLiveInfo != null
                && mEngine.getDefaultAudioStream() != null) {
            bitrate = mEngine.getDefaultAudioStream().getAudioQuality().getBitrate();
            if (bitrate != RCRTCParamsType.AudioQuality.SPEECH.getBitrate()) {
                setAudioQualityMixConfig(bitrate);
            }
        }
        for (RCRTCOutputStream outputStream : mLocalUser.getStreamsForInternal()) {
            for (MediaResourceInfo info : mediaResourceInfos) {
                if (info.getType() == outputStream.getMediaType()
                        && info.getTag().equals(outputStream.getTag())) {
                    ((RCOutputStreamImpl)outputStream).updateMediaInfo(info);
                    if(streams.contains(outputStream)){
                        ((RCOutputStreamImpl)outputStream).start();
                    }
                    break;
                }
            }
        }

        callback.onSuccess(liveInfo);
    }

    /**
     * 重连所有连接 这里包括 加入其他房间，房间内连接
     */
    private void reconnect(final boolean forceSendSignal, final IRCRTCResultDataCallback callback) {
        // All local published streams and all subscribed streams, including other rooms', are
        // given to the core. Success re-reads the cdn_uris attribute before posting 8001; failure
        // posts 8002 with the callback before the error, which onPubSubFailed tolerates.
        FinLog.d(TAG, "reconnect");
        mEngine.mRTCCore.reconnectConnection(forceSendSignal,
                mLocalUser.getStreamsForInternal(),
                getAllSubscribedStreams(),
                new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>>() {
                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                FinLog.e(TAG, "reconnectConnection Failed: " + errorCode);
                                sendMessage(8002, callback, errorCode);
                            }

                            @Override
                            public void onSuccess(Pair<List<MediaResourceInfo>, RCRTCLiveInfo> listRCRTCLiveInfoPair) {
                                reconnectSuccessGetRoomAttributes();
                                sendMessage(8001, listRCRTCLiveInfoPair, callback);
                            }
                        }));
    }

    /**
     * The server's user list is diffed against the room first, so the forced reconnect that
     * follows uses the corrected set of subscribed streams.
     */
    private void onReJoinRoomSuccess(List<RTCUser> rtcUsers) {
        mRoom.getPingManager().diffUsers(mRoom, rtcUsers);
        offerReconnect(true);
    }

    /**
     * Wraps reconnect in a queued kind 11 action instead of calling it directly; execute passes
     * the action's own callback, which is null here.
     */
    private void offerReconnect(final boolean forceSendSignal) {
        mActionQueue.offer(new PubSubAction(11, null, null, null) {
            @Override
            protected void execute() {
                reconnect(forceSendSignal, getCallback());
            }
        });
    }

    private void onStartReconnectSuccess(Pair<List<MediaResourceInfo>, RCRTCLiveInfo> pair) {
        // pair.first holds the media infos from reconnect; the live info in pair.second is not
        // used here.
        mLocalUser.updateMediaInfos(pair.first);
    }

    /**
     * Sends a mute or unmute of one output stream. Streams with no URI are skipped, so the total
     * resource list only holds published streams. The modified list holds only the given stream if
     * it is among them. If the stream is not published, both lists lack it and nothing is sent.
     * The total list goes under "uris" and the modified one under RCRTC:ModifyResource.
     */
    private void sendModifyResourceSignal(final RCOutputStreamImpl stream, boolean isMute) {
        ReportUtil.appTask(ReportUtil.TAG.MODIFYRESOURCE, "media|isOpen", stream.getMediaType().getDescription(), !isMute);
        List<MediaResourceInfo> modifyResourceList = new ArrayList<>();
        JSONArray jsonArray = new JSONArray();
        for (RCRTCOutputStream rcStream : mLocalUser.getStreamsForInternal()) {
            if (TextUtils.isEmpty(rcStream.getUri())) {
                continue;
            }
            MediaResourceInfo mediaResourceInfo = new MediaResourceInfo(rcStream);
            if (stream == rcStream) {
                modifyResourceList.add(mediaResourceInfo);
            }
            jsonArray.put(mediaResourceInfo.getJsonObject());
        }
        if (modifyResourceList.isEmpty()) {
            FinLog.e(TAG, "sendModifyResourceSignal: modifyResourceList is Null");
            return;
        }
        // update total stream
        String publish = jsonArray.toString();
        FinLog.i(TAG, "setRTCUserData publish " + publish);
        SignalManager.getInstance().rtcSetUserResource(mRoom.getRoomId(),
                new RTCStatusDate[]{
                        ResourceTools.getStatusDate("uris", publish)
                },
                "RCRTC:TotalContentResources",
                new RTCStatusDate[]{
                        ResourceTools.getStatusDate("RCRTC:ModifyResource", ResourceTools.getURIS(modifyResourceList, true, ""))
                },
                new IRCRTCResultCallback() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.MODIFYRESOURCE, "code|desc", errorCode.getValue(), errorCode.getReason());
                    }

                    @Override
                    public void onSuccess() {
                        ReportUtil.appRes(ReportUtil.TAG.MODIFYRESOURCE, "code", ReportUtil.CODE_SUCCESS);
                    }
                });
    }

    /**
     * The one-argument form always leaves the room on the server as well.
     */
    public void releaseRoom(final IRCRTCResultCallback callBack) {
        releaseRoom(callBack, true);
    }

    public void releaseRoom(final IRCRTCResultCallback callBack, boolean isLeaveRoom) {

        // All joined other rooms are left first, and their leave results are only logged, so a
        // failure there does not stop the release.
        List<String> otherRoomIds = getMultiRoomManager().getBaseRoomElemet().leaveAllOtherRoom();
        if (otherRoomIds != null && otherRoomIds.size() > 0) {
            for (final String otherRoomId : otherRoomIds) {
                getMultiRoomManager().getBaseRoomElemet().otherRoomRelease(otherRoomId);
                SignalManager.getInstance().sendleaveOtherRoomMessage(otherRoomId, new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        FinLog.d(TAG, "releaseRoom->leaveOtherRoom Success :" + otherRoomId);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        FinLog.d(TAG, "releaseRoom->leaveOtherRoom Failed :" + otherRoomId + " errorCode :" + errorCode.getValue());
                    }
                });
            }
        }
        ReportUtil.libTask(ReportUtil.TAG.RELEASEROOM, "roomId", getRoomId());
        // Pending queued actions, statistics, custom rate and FPS flags, the version-2 user ids
        // and the saved speakerphone state are reset so that nothing carries over into the next
        // room.
        mActionQueue.clear();
        RongRtcStatMagr.instance.release();
        RongRTCUtils.customRate = false;
        mEngine.version2UserIDs.clear();
        mEngine.resetPreSpeakerphoneState();
        RongRTCUtils.customFPS = false;

        mEngine.mDefaultAudioStream.resetStream();
        mEngine.mDefaultVideoStream.resetStream();
        // The screen share stream is reset only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mEngine.screenShareOutputStream.resetStream();
        }

        mLocalUser.release();
        mRoom.release();
        // The room id is captured after mRoom.release but before mRoom is nulled, because the
        // leave callback runs later and still needs it.
        final String roomId = mRoom.getRoomId();
        // When isLeaveRoom is false no server leave is sent and the callback is never called.
        if(isLeaveRoom) {
            SignalManager.getInstance().leaveRoom(roomId, mRoom.getRoomType(), mRoom.getClientSessionId(), new IRCRTCResultCallback() {
                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    ReportUtil.libErrorW(ReportUtil.TAG.RELEASEROOM, errorCode, "roomId", roomId);
                    onFailedCallback(errorCode, callBack);
                }

                @Override
                public void onSuccess() {
                    ReportUtil.libRes(ReportUtil.TAG.RELEASEROOM, roomId);
                    onSuccessCallback(callBack);
                }
            });
        }

        // Both the state's field and the engine's room reference are cleared, so later code must
        // go through enter again before using the room.
        mLocalUser = null;
        mEngine.mRoom = mRoom = null;

        FinLog.i(TAG, "releaseAll end");
        mMultiRoomManager.release();

        mLiveInfo = null;

        transitionTo(mEngine.mDisConnectingState);
    }

    /**
     * Releases the local publishing side but keeps the room. Statistics restart in the AUDIENCE
     * role, the default streams use their audience reset, and the room does a switch-to-audience
     * release. Other rooms are not left, no server leave is sent, mRoom and mLocalUser stay set,
     * and the engine goes to the idle state rather than disconnecting.
     */
    public void switchToAudienceSuccess() {
        mActionQueue.clear();
        RongRTCUtils.customRate = false;
        mEngine.version2UserIDs.clear();
        RongRTCUtils.customFPS = false;
        RongRtcStatMagr.instance.release();
        RongRtcStatMagr.instance.start(mRoom.getRoomId(), RCRTCLiveRole.AUDIENCE);

        mEngine.mDefaultAudioStream.switchToAudienceResetStream();
        mEngine.mDefaultVideoStream.switchToAudienceResetStream();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mEngine.screenShareOutputStream.resetStream();
        }
        mLocalUser.release();
        mRoom.switchToAudienceRelease();

        mMultiRoomManager.release();

        mLiveInfo = null;

        mEngine.transitionTo(mEngine.mIdleState);
    }

    private void onPubSubFailed(Message msg, MsgObjectWraper obj) {
        RTCErrorCode errorCode = null;
        IRCRTCFailedCallback callback = null;
        // The payload is read as an object array. The last error code and the last failed callback
        // in it win, whatever their positions.
        for (Object v : (Object[]) obj.getData()) {
            if (v instanceof RTCErrorCode) {
                errorCode = (RTCErrorCode) v;
            } else if (v instanceof IRCRTCFailedCallback) {
                callback = (IRCRTCFailedCallback) v;
            }
        }
        // A missing callback or error code means nobody can be told, so the failure is only
        // logged.
        if (callback == null || errorCode == null) {
            FinLog.e(TAG, "onPubSubFailed: msg.what=" + msg.what
                    + " , callback=" + (null == callback ? "null" : callback.toString())
                    + " , errorCode=" + (null == errorCode ? "null" : errorCode.getValue()));
        } else {
            callback.onFailed(errorCode);
        }
    }

    /**
     * Removes streams from the published set. If the default video stream is in the list and has a
     * tiny companion, the companion is appended to the caller's list so it is unpublished too; the
     * loop breaks right after the add, before the iterator moves on. The core receives the
     * remaining published streams, the subscriptions and the removed streams; success posts 3081
     * and failure 3082.
     */
    public void unpublishedStreams(final List<RCRTCOutputStream> unpublishedStreams,
                                   final IRCRTCResultDataCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.UNPUBLISHAVSTREAM, "roomId", getRoomId());
        for (RCRTCOutputStream unpublishedStream : unpublishedStreams) {
            if (unpublishedStream == mEngine.getDefaultVideoStream()
                    && mEngine.mDefaultVideoStream.getTinyVideoOutStream() != null) {
                unpublishedStreams.add(mEngine.mDefaultVideoStream.getTinyVideoOutStream());
                break;
            }
        }

        List<RCRTCOutputStream> publishedStreams = mLocalUser.getStreamsForInternal();
        publishedStreams.removeAll(unpublishedStreams);
        mEngine.mRTCCore.unpublishedStreams(publishedStreams,
                getAllSubscribedStreams(),
                unpublishedStreams,
                new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultDataCallback<List<MediaResourceInfo>>() {

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.libError(ReportUtil.TAG.UNPUBLISHAVSTREAM, errorCode, "roomId", getRoomId());
                                sendMessage(3082,
                                        errorCode,
                                        callBack);
                            }

                            @Override
                            public void onSuccess(List<MediaResourceInfo> mediaResourceInfos) {
                                ReportUtil.libRes(ReportUtil.TAG.UNPUBLISHAVSTREAM, getRoomId());
                                sendMessage(3081,
                                        unpublishedStreams,
                                        mediaResourceInfos,
                                        callBack);
                            }
                        }));
    }

    private void onUnpublishedStreamsSuccess(final List<RCRTCOutputStream> unpublishedStreams,
                                             List<MediaResourceInfo> mediaResourceInfos,
                                             final IRCRTCResultDataCallback callBack) {

        // Each stream is stopped. The default audio and video streams are kept and only lose their
        // URI, so they can be published again. Other streams are released, and a released tiny
        // stream is detached from the default video stream.
        for (RCRTCOutputStream stream : unpublishedStreams) {
            ((RCOutputStreamImpl) stream).stop();
            if (stream != mEngine.getDefaultAudioStream()
                    && stream != mEngine.getDefaultVideoStream()) {
                ((RCStreamImpl) stream).release();
                if (stream instanceof RCTinyVideoOutStream) {
                    mEngine.mDefaultVideoStream.setTinyVideoOutStream(null);
                }
            } else {
                ((RCOutputStreamImpl) stream).setUri(null);
            }
            mLocalUser.removePublishedStream(stream);
        }
        // Media infos are applied after all removals so that they match the remaining published
        // set.
        mLocalUser.updateMediaInfos(mediaResourceInfos);
        callBack.onSuccess(null);
    }

    /**
     * Publishes streams next to those already published. With tiny streams enabled and the default
     * video stream requested, a tiny stream is created once and appended to the caller's list; an
     * existing tiny stream is not added again. The core gets the combined list, the new streams
     * and all subscriptions. Success posts 3001 and failure posts 3002 as (error, streams,
     * callback).
     */
    public void publishStreams(final List streams, final IRCRTCResultDataCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.PUBLISHAVSTREAM, "roomId", getRoomId());
        List<RCRTCOutputStream> pubList = mLocalUser.getStreamsForInternal();
        if (mEngine.mEnableTinyStream && streams.contains(mEngine.getDefaultVideoStream())) {
            RCTinyVideoOutStream tinyVideoOutStream = mEngine.mDefaultVideoStream.getTinyVideoOutStream();
            if (tinyVideoOutStream == null) {
                tinyVideoOutStream = new RCTinyVideoOutStream(mEngine.mUserId);
                mEngine.mDefaultVideoStream.setTinyVideoOutStream(tinyVideoOutStream);
                streams.add(tinyVideoOutStream);
            }
        }
        pubList.addAll(streams);
        mEngine.mRTCCore.publishStream(pubList,
                streams,
                getAllSubscribedStreams(),
                new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>>() {
                            @Override
                            public void onSuccess(Pair<List<MediaResourceInfo>, RCRTCLiveInfo> pair) {
                                ReportUtil.libRes(ReportUtil.TAG.PUBLISHAVSTREAM, getRoomId());
                                sendMessage(3001, streams, pair.first, pair.second, callBack);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.libErrorW(ReportUtil.TAG.PUBLISHAVSTREAM, errorCode, "roomId", getRoomId());
                                sendMessage(3002, errorCode, streams, callBack);
                            }
                        }));
    }

    public void subscribeStreams(final List<? extends RCRTCInputStream> streams, final IRCRTCResultDataCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS, "roomId|streams", mRoom.getRoomId(), ReportUtil.resourceToString(streams));
        // Requested streams must exist among the main room's remote users or the joined other
        // rooms; otherwise the callback fails with RongRTCCodeSubscribeNotExistResources and
        // nothing is sent.
        List<RCRTCInputStream> allInputStreams = new ArrayList<>();
        for (RCRTCRemoteUser remoteUser : mRoom.getRemoteUsers()) {
            allInputStreams.addAll(remoteUser.getStreams());
        }
        allInputStreams.addAll(getMultiRoomManager().getBaseRoomElemet().getOtherRoomInputStreams());
        if (RongRTCUtils.resourceNotExist(allInputStreams, streams)) {
            ReportUtil.libErrorW(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS,
                    RTCErrorCode.RongRTCCodeSubscribeNotExistResources, "roomId", mRoom.getRoomId());
            callBack.onFailed(RTCErrorCode.RongRTCCodeSubscribeNotExistResources);
            return;
        }

        List<IStreamResource> subscribedStreams = getAllSubscribedStreams();
        for (RCRTCInputStream stream : streams) {
            // Any subscription with the same stream id and media type is dropped, so the requested
            // stream object replaces it instead of appearing twice; the drop also happens for LIVE
            // streams, which are then not added back.
            for (Iterator<IStreamResource> iterator = subscribedStreams.iterator(); iterator.hasNext(); ) {
                IStreamResource streamResource = iterator.next();
                RCRTCMediaType mediaType = stream.getMediaType();
                if (TextUtils.equals(streamResource.getStreamId(), stream.getStreamId())
                        && mediaType == streamResource.getMediaType()) {
                    FinLog.d(TAG, "subscribedStreams.Delete duplicate.Uri : " + streamResource.getUri()
                            + " , new :" + stream.getUri());
                    iterator.remove();
                }
            }
            // LIVE 类型的流不加入订阅流列表
            if(stream.getType() != RCRTCStream.RCRTCType.LIVE) {
                subscribedStreams.add(stream);
            }
        }
        // The whole updated subscription set is sent, not just the new streams.
        onSubScribeStreams(subscribedStreams, callBack, ReportUtil.TAG.ENGINESUBSCRIBESTREAMS);
    }

    public void resubscribeStreams(final IRCRTCResultDataCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.RESUBSCRIBESTREAMS, "roomId", getRoomId());
        // Sends the current subscription set again unchanged, for example to renegotiate after a
        // change elsewhere.
        onSubScribeStreams(getAllSubscribedStreams(), callback, ReportUtil.TAG.RESUBSCRIBESTREAMS);
    }

    /**
     * Shared subscribe path. A null tag skips reporting. Success posts 4001 with the full list, so
     * every stream in it, old or new, is marked subscribed; failure posts 4002 as (error,
     * callback).
     */
    private void onSubScribeStreams(final List<? extends IStreamResource> allSubStreams, final IRCRTCResultDataCallback callback, final ReportUtil.TAG tag) {
        mEngine.mRTCCore.subscribeStreams(mLocalUser.getStreamsForInternal(),
                allSubStreams,
                new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultCallback() {
                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                if (null != tag) {
                                    ReportUtil.libErrorW(tag, errorCode, "roomId", getRoomId());
                                }
                                sendMessage(4002, errorCode, callback);
                            }

                            @Override
                            public void onSuccess() {
                                if (null != tag) {
                                    ReportUtil.libRes(tag, getRoomId());
                                }
                                sendMessage(4001, allSubStreams, callback);
                            }
                        })
        );
    }

    private void onSubscribeStreamSuccess(List<? extends RCRTCInputStream> streams, IRCRTCResultDataCallback callback) {
        // Every stream must be an RCInputStreamImpl, or the cast fails.
        for (RCRTCInputStream stream : streams) {
            ((RCInputStreamImpl) stream).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
        }
        callback.onSuccess(null);
    }

    public void unsubscribeStreams(final List<? extends RCRTCInputStream> streams,
                                   boolean needExchangeSDP,
                                   String otherRoomIgnored,
                                   final IRCRTCResultDataCallback callback) {
        // The subscription set sent to the core is all subscriptions minus the given streams.
        // otherRoomIgnored is passed to the auto-mix info builder, and needExchangeSDP goes to the
        // core. Success posts 4041 and failure 4042.
        ReportUtil.libTask(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, "roomId|streams|notifyFinished", getRoomId(),
                ReportUtil.resourceToString(streams), needExchangeSDP);
        List<RCRTCInputStream> allInputStreams = new ArrayList<>();
        for (RCRTCRemoteUser remoteUser : mRoom.getRemoteUsers()) {
            allInputStreams.addAll(remoteUser.getStreams());
        }
        List<IStreamResource> subscribedStreams = getAllSubscribedStreams();
        subscribedStreams.removeAll(streams);
        mEngine.mRTCCore.unsubscribeStreams(mLocalUser.getStreamsForInternal(),
                subscribedStreams,
                streams, needExchangeSDP,
                new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(otherRoomIgnored),
                        mLocalUser.getRole(),
                        new IRCRTCResultCallback() {
                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.libErrorW(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, errorCode, getRoomId());
                                sendMessage(4042, errorCode, callback);
                            }

                            @Override
                            public void onSuccess() {
                                ReportUtil.libRes(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, getRoomId());
                                sendMessage(4041, streams, callback);
                            }
                        })
        );
    }

    private String getRoomId() {
        // Reads the room id from the engine rather than from mRoom.
        return mEngine.getRoomId();
    }

    private void onUnsubscribeResourcesSuccess(List<? extends RCRTCInputStream> streams,
                                               IRCRTCResultDataCallback callback) {
        for (RCRTCInputStream stream : streams) {
            // Null entries are skipped; the others go back to INIT so that they can be subscribed
            // again.
            if (stream != null) {
                ((RCInputStreamImpl) stream).setSubscribeState(RCRTCSubscribeState.INIT);
            }
        }
        callback.onSuccess(null);
    }

    /**
     * Switches video input streams between tiny and normal. The type is set before subscribing so
     * the request asks for the new type, and streams not yet subscribed are added to the set.
     * Success posts 3091 and marks them subscribed; failure posts 3092 with the tiny flag so the
     * types can be reverted.
     */
    public void switchStream(final boolean tiny,
                             final List<RCRTCInputStream> streams,
                             final IRCRTCResultDataCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "roomId|isTiny", getRoomId(), tiny);
        for (RCRTCStream stream : streams) {
            ((RCVideoInputStreamImpl) stream).setStreamType(tiny ? RCRTCStreamType.TINY
                    : RCRTCStreamType.NORMAL);
        }

        List<IStreamResource> subStreams = getAllSubscribedStreams();
        for (RCRTCInputStream stream : streams) {
            if(!subStreams.contains(stream))
                subStreams.add(stream);
        }
        mEngine.mRTCCore.subscribeStreams(mLocalUser.getStreamsForInternal(),
                subStreams, new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                ReportUtil.libRes(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "code", ReportUtil.CODE_SUCCESS);
                                sendMessage(3091, streams, callback);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.libError(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "code|desc",
                                        errorCode.getValue(), errorCode.getReason());
                                sendMessage(3092,
                                        tiny, streams, errorCode, callback);
                            }
                        }));
    }

    /**
     * Sets the opposite of the requested type: a failed switch to tiny (tiny true) puts the
     * streams back to NORMAL, and a failed switch to normal puts them back to TINY.
     */
    private void onSwitchStreamFailed(boolean tiny, List<RCRTCStream> streams) {
        for (RCRTCStream stream : streams) {
            ((RCVideoInputStreamImpl) stream).setStreamType(!tiny ? RCRTCStreamType.TINY
                    : RCRTCStreamType.NORMAL);
        }
    }

    public void exchangeVideoSize(final IRCRTCResultDataCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.EXCHANGEVIDEOSIZE, "roomId", getRoomId());
        // Success posts (null, callback) as 3051, which the handler completes with a null result.
        mEngine.mRTCCore.exchangeVideoSize(getAllPubStreams(), getAllSubscribedStreams(),
                new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultCallback() {
                            @Override
                            public void onSuccess() {
                                ReportUtil.libRes(ReportUtil.TAG.EXCHANGEVIDEOSIZE, "code", ReportUtil.CODE_SUCCESS);
                                sendMessage(3051, null, callback);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                ReportUtil.libError(ReportUtil.TAG.EXCHANGEVIDEOSIZE, "code|desc",
                                        errorCode.getValue(), errorCode.getReason());
                                sendMessage(3051,
                                        errorCode, callback);
                            }
                        }));
    }

    private List<IStreamResource> getAllPubStreams() {
        // A new list each time, so callers can change it without affecting the local user's
        // streams.
        ArrayList<IStreamResource> pubList = new ArrayList<>();
        pubList.addAll(mLocalUser.getStreamsForInternal());
        return pubList;
    }

    private List<IStreamResource> getAllSubscribedStreams() {
        // The main room's subscriptions are combined with those of all joined other rooms;
        // subscribeStreams, unsubscribeStreams and switchStream then edit the returned list before
        // sending it.
        List<IStreamResource> subList = mRoom.getAllSubscribedStreams();
        subList.addAll(getMultiRoomManager().getBaseRoomElemet().getOtherRoomSubscribedStreams());
        return subList;
    }

    public void joinOtherExchangeRemoteSDP(final IRCRTCResultDataCallback callback) {
        FinLog.d(TAG, "joinOtherExchangeRemoteSDP->start");
        // While a publish action is queued, the main room's negotiation is busy, so the request is
        // failed with a parameter error through 2077 instead of starting a second exchange.
        if (mActionQueue.hasPubAction()) {
            FinLog.e(TAG, "joinOtherExchangeRemoteSDP->onFailed hasPubAction :" + mActionQueue.hasPubAction());
            //其他任务正在主房间中操作，不允许做这个任务
            sendMessage(2077, callback, RTCErrorCode.RongRTCCodeParameterError);
            return;
        }

        mEngine.mRTCCore.exchangeRemoteSDP(false, mLocalUser.getStreamsForInternal(),
                getAllSubscribedStreams(),
                new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                            @Override
                            public void onSuccess(ExchangeSDPDataResult result) {
                                FinLog.d(TAG, "joinOtherExchangeRemoteSDP->onSuccess");

                                sendMessage(2076, callback);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                FinLog.e(TAG, "joinOtherExchangeRemoteSDP->onFailed :" + errorCode.getValue());
                                sendMessage(2077, callback, errorCode);
                            }
                        }));
    }

    /**
     * 用户离开后重新交换SDP
     */
    public void userLeft() {
        // Renegotiates with the current published and subscribed streams after a user leaves; the
        // outcome is only logged and nobody is called back.
        mEngine.mRTCCore.exchangeRemoteSDP(false, mLocalUser.getStreamsForInternal(),
                getAllSubscribedStreams(),
                new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                            @Override
                            public void onSuccess(ExchangeSDPDataResult result) {
                                FinLog.i(TAG, "exchangeRemoteSDP.onSuccess");
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                FinLog.i(TAG, "exchangeRemoteSDP.onFailed :" + errorCode.getValue());
                            }
                        }));
    }

    public void reExchangeSDP(final IRCRTCResultDataCallback callback) {
        // Same exchange as userLeft, but the result reaches the callback through 2063 or 2064,
        // both with a null payload.
        mEngine.mRTCCore.exchangeRemoteSDP(false, mLocalUser.getStreamsForInternal(),
                getAllSubscribedStreams(),
                new MediaCommonParams<>(mRoom.getRoomId(),
                        mRoom.getClientSessionId(),
                        mRoom.getRoomType(),
                        mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                        mLocalUser.getRole(),
                        new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                            @Override
                            public void onSuccess(ExchangeSDPDataResult result) {
                                FinLog.i(TAG, "reExchangeSDP.onSuccess");
                                sendMessage(2063, callback);
                            }

                            @Override
                            public void onFailed(RTCErrorCode errorCode) {
                                FinLog.i(TAG, "reExchangeSDP.onFailed :" + errorCode.getValue());
                                sendMessage(2064, callback);
                            }
                        }));
    }

    public PubSubActionQueue getPubSubQueue() {
        return mActionQueue;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * 加入其他房间
     *
     * @param roomId   房间id
     * @param callBack 回调
     */
    private void joinOtherRoom(final String roomId, final IRCRTCResultDataCallback<RCRTCOtherRoom> callBack) {
        // The extra field sent with the join is a JSON object holding the main room id under
        // "roomId". If building it fails, an empty string is sent.
        JSONObject jsonObject = new JSONObject();
        String value = "";
        try {
            jsonObject.putOpt("roomId", mRoom.getRoomId());
            value = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RCRTCRoomConfig roomConfig = mRoom.getRoomConfig();
        // The join type comes from the room config, or null when there is none. Success posts
        // 2071; an error is mapped to an RTCErrorCode by its integer value and fails the callback
        // directly, without a message.
        SignalManager.getInstance().joinOtherRoom(roomId, mRoom.getRoomType(),
                roomConfig == null ? null : roomConfig.getJoinType(), "extra", value,
                new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Map<String, Object>>() {
                    @Override
                    public void onSuccess(List<RTCUser> list, Map<String, Object> exParams) {
                        sendMessage(2071, roomId, mRoom.getRoomType(), list, exParams, callBack);
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                        ReportUtil.appError(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId|code", roomId, coreErrorCode.getValue());
                        RTCErrorCode errorCode = RTCErrorCode.valueOf(coreErrorCode.getValue());
                        onFailedCallback(errorCode, callBack);
                    }
                });
    }

    /**
     * Unsubscribes every stream of the given other room that is in the SUBSCRIBED state, calling
     * unsubscribeStreams directly rather than through the queue, with SDP exchange requested and
     * the room id left out of auto-mix info. A missing room is reported, and an empty unsubscribe
     * is still sent. The result is only logged, and the other room stays registered.
     */
    public void kickFromOtherRooms(final String roomId) {
        RCRTCOtherRoom otherRoom = (RCRTCOtherRoom) mMultiRoomManager.getBaseRoomElemet().get(roomId);
        List<RCRTCInputStream> subscribedStreams = new ArrayList<>();
        if (otherRoom != null) {
            if (otherRoom.getRemoteUsers() != null && otherRoom.getRemoteUsers().size() > 0) {
                for (RCRTCRemoteUser remoteUser : otherRoom.getRemoteUsers()) {
                    if (remoteUser.getStreams() != null && remoteUser.getStreams().size() > 0) {
                        for (RCRTCInputStream stream : remoteUser.getStreams()) {
                            RCInputStreamImpl inputStream = (RCInputStreamImpl) stream;
                            if (inputStream.getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                                subscribedStreams.add(stream);
                            }
                        }
                    }
                }
            }
        } else {
            ReportUtil.libStatus(ReportUtil.TAG.KICKEDFROMSERVER, "otherRoomId|desc", roomId, "RCRTCOtherRoom is empty.");
        }
        ReportUtil.libStatus(ReportUtil.TAG.KICKEDFROMSERVER, "otherRoomId|SubscribedStreamSize", roomId, subscribedStreams.size());
        final int subscribedStreamSize = subscribedStreams.size();
        unsubscribeStreams(subscribedStreams, true, roomId, new IRCRTCResultDataCallback() {
            @Override
            public void onSuccess(Object data) {
                FinLog.d(TAG, "kickFromOtherRooms->unsubscribeStreams->onSuccess.SubscribedStreamSize:" + subscribedStreamSize);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.d(TAG, "kickFromOtherRooms->unsubscribeStreams->onFailed :"
                        + errorCode.getValue() + " , SubscribedStreamSize:" + subscribedStreamSize);
            }
        });
    }

    /**
     * 退出其他用户的房间
     *
     * @param roomId         房间id
     * @param notifyFinished 是否发消息通知对方房间结束
     * @param callBack       回调
     */
    private void leaveOtherRoom(final String roomId, final boolean notifyFinished, final IRCRTCResultCallback callBack) {
        // With notifyFinished the id is dropped from the main room before anything else, so it is
        // gone even if the other room is not found.
        if (notifyFinished) {
            mRoom.removeOtherRoomId(roomId);
        }
        // The room is removed from the manager before its streams are unsubscribed, so the
        // subscription sets built afterwards no longer include it. An unknown id fails the
        // callback with a parameter error.
        final RCRTCOtherRoom otherRoom = (RCRTCOtherRoom) mMultiRoomManager.getBaseRoomElemet().remove(roomId);
        if (otherRoom == null) {
            ReportUtil.appError(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId|notifyFinished|code",
                    roomId, notifyFinished, RTCErrorCode.RongRTCCodeParameterError.getValue());
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;
        }

        List<RCRTCInputStream> subscribedStreams = new ArrayList<>();
        if (otherRoom.getRemoteUsers() != null && otherRoom.getRemoteUsers().size() > 0) {
            for (RCRTCRemoteUser remoteUser : otherRoom.getRemoteUsers()) {
                if (remoteUser.getStreams() != null && remoteUser.getStreams().size() > 0) {
                    for (RCRTCInputStream stream : remoteUser.getStreams()) {
                        RCInputStreamImpl inputStream = (RCInputStreamImpl) stream;
                        if (inputStream.getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                            subscribedStreams.add(stream);
                        }
                    }
                }
            }
        }
        // With subscribed streams, a kind 9 action unsubscribes them; with none, only the SDP is
        // renegotiated. Either way, success or failure continues to 2079, so the server leave is
        // always sent.
        if (subscribedStreams.size() > 0) {
            //取消订阅远端流
            mActionQueue.offer(9, subscribedStreams, new IRCRTCResultCallback() {
                @Override
                public void onSuccess() {
                    FinLog.d(TAG, "leaveOtherRoom->unSubscribe . onSuccess . roomId :" + roomId
                            + " , notifyFinished :" + notifyFinished);
                    sendMessage(2079, (RCOtherRoomImpl) otherRoom, notifyFinished, callBack);
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    FinLog.d(TAG, "leaveOtherRoom->unSubscribe . onFailed . roomId :" + roomId + " , errorCode :"
                            + errorCode.getValue() + " , notifyFinished :" + notifyFinished);
                    sendMessage(2079, (RCOtherRoomImpl) otherRoom, notifyFinished, callBack);
                }
            }, true, true);
        } else {
            FinLog.d(TAG, "leaveOtherRoom");
            //没有已订阅的流，直接更新本地SDP
            mEngine.mRTCCore.exchangeRemoteSDP(false, mLocalUser.getStreamsForInternal(),
                    getAllSubscribedStreams(),
                    new MediaCommonParams<>(mRoom.getRoomId(),
                            mRoom.getClientSessionId(),
                            mRoom.getRoomType(),
                            mMultiRoomManager.getRoomAttributesElement().getAutoMixJSONInfo(""),
                            mLocalUser.getRole(),
                            new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                                @Override
                                public void onSuccess(ExchangeSDPDataResult result) {
                                    FinLog.d(TAG, "leaveOtherRoom->exchangeRemoteSDP->onSuccess");
                                    sendMessage(2079, (RCOtherRoomImpl) otherRoom, notifyFinished, callBack);
                                }

                                @Override
                                public void onFailed(RTCErrorCode errorCode) {
                                    FinLog.e(TAG, "leaveOtherRoom->exchangeRemoteSDP->onFailed :" + errorCode.getValue());
                                    sendMessage(2079, (RCOtherRoomImpl) otherRoom, notifyFinished, callBack);
                                }
                            }));
        }
    }

    /**
     * 加入其他房间成功
     */
    private void onJoinOtherRoomSuccess(String roomId, RCRTCRoomType roomType, List<RTCUser> rtcUsers, Map<String, Object> exParams, IRCRTCResultDataCallback<RCRTCOtherRoom> callBack) {
        // Local user object for the other room, built from the engine's user id; it is only used
        // here to skip the local user in the returned user list.
        RCLocalUserImpl localUserImpl = new RCLocalUserImpl(mEngine.mUserId, null);

        mRoom.addOtherRoomId(roomId);

        String sessionId = null;
        Map<String, RCRTCRemoteUser> remoteUsers = new LinkedHashMap<>();

        sessionId = (String) exParams.get("joinRoomSessionId");
        if (exParams.get("joinRoomData") != null) {
            HashMap<String, String> roomData = (HashMap<String, String>) exParams.get("joinRoomData");
            PKInfo info = null;
            // Each room data entry is parsed as PK info, and only entries whose inviter or invitee
            // room is the main room are stored; the rest are logged and skipped.
            if (roomData != null && roomData.size() > 0) {
                for (HashMap.Entry<String, String> entry : roomData.entrySet()) {
                    info = new PKInfo(entry.getKey(), entry.getValue());
                    if (!TextUtils.equals(info.getInviteeRoomId(), getRoomId())
                            && !TextUtils.equals(info.getInviterRoomId(), getRoomId())) {
                        //这种数据不是PK信息
                        FinLog.w(TAG, "Not part of the PK list. key :" + entry.getKey());
                        continue;
                    }

                    mMultiRoomManager.getRoomAttributesElement().put(info);
                }
            }
        } else {
            FinLog.w(TAG, "KV not found.");
        }

        if (!RongRTCUtils.isEmpty(rtcUsers)) {
            FinLog.d(TAG, "RTCUser size : " + rtcUsers.size());
            String extra = null;
            String otherRoomId;
            Map<String, String> data;
            // Users are skipped if they are the local user or if their extra data yields a room
            // id. Every other user is parsed from its uris, which may be null, into an
            // insertion-ordered map.
            for (RTCUser user : rtcUsers) {
                String id = user.getUid();
                FinLog.d(TAG, "uid = " + id);
                if (localUserImpl.getUserId().equals(id)) {
                    continue;
                }

                data = user.getData();
                String uris = null;
                if (data != null) {
                    uris = data.get("uris");
                    extra = data.get("extra");
                    otherRoomId = RongRTCUtils.getUserProfile(extra);
                    if (!TextUtils.isEmpty(otherRoomId)) {
                        //可能是被邀请者的用户信息，过滤
                        continue;
                    }
                }

                FinLog.d(TAG, "joinOtherRoom . uris = " + uris + " , extra :" + extra);
                RCRemoteUserImpl remoteUser = RCRemoteUserImpl.parseRemoteUsers(id, uris);
                remoteUsers.put(id, remoteUser);
            }
        }

        FinLog.d(TAG, "JoinOtherRoomSuccess->roomId : " + roomId + " , sessionId :" + sessionId);
        // The other room is registered with the manager before the callback runs, so the caller
        // can use it at once. A kind 8 action is queued afterwards.
        RCOtherRoomImpl otherRoom = new RCOtherRoomImpl(roomId,
                roomType,
                remoteUsers,
                sessionId, mEngine.mCallbackHandler);
        mMultiRoomManager.getBaseRoomElemet().put(roomId, otherRoom);
        ReportUtil.appRes(ReportUtil.TAG.JOINOTHERROOM, "otherRoomId", roomId);
        onSuccessCallback(otherRoom, callBack);

        mActionQueue.offer(8, null, null);
    }

    /**
     * Releases the local other room object, then sends the server leave. With notifyFinished both
     * outcomes go on to sendFinishOtherRoomMessage, whose result reaches the callback; without it
     * the leave result goes straight to the callback.
     */
    private void sendleaveOtherRoomMessage(RCOtherRoomImpl rcOtherRoom, final boolean notifyFinished, final IRCRTCResultCallback callBack) {
        final String roomId = rcOtherRoom.getRoomId();
        rcOtherRoom.release();
        SignalManager.getInstance().sendleaveOtherRoomMessage(roomId, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                ReportUtil.appRes(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId|notifyFinished", roomId, notifyFinished);
                if(notifyFinished){
                    sendFinishOtherRoomMessage(roomId, callBack);
                }else{
                    onSuccessCallback(callBack);
                }

            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appError(ReportUtil.TAG.LEAVEOTHERROOM, "otherRoomId|notifyFinished|code", roomId, notifyFinished, errorCode.getValue());
                if(notifyFinished){
                    sendFinishOtherRoomMessage(roomId, callBack);
                }else{
                    onFailedCallback(errorCode,callBack);
                }
            }
        });
    }

    /**
     * 发送邀请
     *
     * @param obj obj
     */
    private void sendRequestJoinOtherRoomMessage(MsgObjectWraper obj) {
        //连接用信令发送消息，通知对方
        String inviteeRoomId = (String) obj.getData(0);
        // Payload layout: 0 invitee room id, 1 invitee user id, 2 timeout, 3 auto-mix flag, 4
        // invite session id, 5 optional extra turned into a string, 6 callback.
        String inviteeUserId = (String) obj.getData(1);
        int timeoutTime = (int) obj.getData(2);
        boolean autoMix = (boolean) obj.getData(3);
        String inviteSessionId = (String) obj.getData(4);
        String extra = "";
        Object extraObj = obj.getData(5);
        if (extraObj != null) {
            extra = String.valueOf(extraObj);
        }
        String mainRoomId = mRoom.getRoomId();
        IRCRTCResultCallback callback = (IRCRTCResultCallback) obj.getData(6);
        String localUserId = mRoom.getLocalUser().getUserId();

        InviteInfo info = new InviteInfo(inviteeRoomId, inviteeUserId, timeoutTime, inviteSessionId, mainRoomId, localUserId, autoMix);
        String inviteInfo = info.toString(extra);
        long startInviteTime = System.currentTimeMillis();
        ReportUtil.appTask(ReportUtil.TAG.REQUESTJOINOTHERROOM, RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "startInviteTime"),
                inviteeRoomId, inviteeUserId, startInviteTime);
        InviteMessageElement.InviteTimeoutStatistics inviteTimeoutStatistics =
                new InviteMessageElement.InviteTimeoutStatistics(inviteSessionId, startInviteTime);
        // Timeout statistics are stored under the invitee user id before the request is sent; the
        // cancel path removes them by the same user id.
        mMultiRoomManager.getInviteMessageElement().put(inviteeUserId, inviteTimeoutStatistics);
        final String rkey = RongRTCUtils.append("inviteeRoomId", "inviteeUserId", "inviteSessionId", "code");
        SignalManager.getInstance().requestJoinOtherRoom(inviteeRoomId,
                inviteeUserId,
                mainRoomId,
                timeoutTime,
                inviteSessionId,
                inviteInfo, new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.appRes(ReportUtil.TAG.REQUESTJOINOTHERROOM, rkey, inviteeRoomId, inviteeUserId, inviteSessionId);
                        onSuccessCallback(callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.REQUESTJOINOTHERROOM, rkey, inviteeRoomId, inviteeUserId, inviteSessionId, errorCode.getValue());
                        onFailedCallback(errorCode, callback);
                    }
                });
    }

    private void responseJoinOtherRoom(MsgObjectWraper obj) {
        // Payload layout: 0 inviter room id, 1 inviter user id, 2 agree, 3 auto-mix, 4 invite
        // session id, 5 invite info, 6 optional extra, 7 callback. The room key is built from the
        // inviter room and the main room.
        String inviterUserId = (String) obj.getData(1);
        String inviterRoomId = (String) obj.getData(0);
        boolean agree = (boolean) obj.getData(2);
        boolean inviteeUserAutoMix = (boolean) obj.getData(3);
        String extra = "";
        Object extra_Obj = obj.getData(6);
        if (extra_Obj != null) {
            extra = String.valueOf(extra_Obj);
        }
        String inviteSessionId = (String) obj.getData(4);
        final IRCRTCResultCallback callback = (IRCRTCResultCallback) obj.getData(7);
        InviteInfo inviteInfo = (InviteInfo) obj.getData(5);
        String key = RongRTCUtils.createRoomKey(inviterRoomId, mRoom.getRoomId());
        SignalManager.getInstance().responseJoinOtherRoom(inviterRoomId,
                inviterUserId,
                agree,
                extra,
                inviteeUserAutoMix,
                mRoom.getRoomId(),
                inviteInfo, key, inviteSessionId, new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.appRes(ReportUtil.TAG.RESPONSEJOINOTHERROOM, "inviteSessionId", inviteSessionId);
                        // The stored invite notification for this inviter and session is removed
                        // only after the server accepts the response, so a failed response leaves
                        // it in place.
                        mMultiRoomManager.getInviteNotifyMessageElement().remove(inviterUserId, inviteSessionId);
                        onSuccessCallback(callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.RESPONSEJOINOTHERROOM, "inviteSessionId|code", inviteSessionId, errorCode.getValue());
                        onFailedCallback(errorCode, callback);
                    }
                });
    }

    private void sendCancelRequestJoinOtherRoomMessage(MsgObjectWraper obj) {
        // Payload layout: 0 invitee room id, 1 invitee user id, 2 invite session id, 3 optional
        // extra, 4 callback.
        String inviteeRoomId = (String) obj.getData(0);
        final IRCRTCResultCallback cancel_callback = (IRCRTCResultCallback) obj.getData(4);
        final String cancel_userId = (String) obj.getData(1);
        final String inviteSessionId = (String) obj.getData(2);
        String extra = "";
        Object cancel_extra_Obj = obj.getData(3);
        if (cancel_extra_Obj != null) {
            extra = String.valueOf(cancel_extra_Obj);
        }

        //连接用信令发送消息，通知对方
        SignalManager.getInstance().cancelRequestJoinOtherRoom(inviteeRoomId,
                cancel_userId,
                mRoom.getRoomId(),
                mRoom.getLocalUser().getUserId(), inviteSessionId, extra, new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        // Clears the timeout statistics stored by sendRequestJoinOtherRoomMessage
                        // for the same user id, and only when the cancel succeeded.
                        getMultiRoomManager().getInviteMessageElement().remove(cancel_userId);
                        ReportUtil.appRes(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM, "inviteSessionId", inviteSessionId);
                        onSuccessCallback(cancel_callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appError(ReportUtil.TAG.CANCELREQUESTJOINOTHERROOM, "inviteSessionId", inviteSessionId, errorCode.getValue());
                        onFailedCallback(errorCode, cancel_callback);
                    }
                });
    }

    private void enableInnerCDN(String serverUrl, final String roomId, String sessionId, String configJson, final boolean enableInnerCDN, final IRCRTCResultCallback callBack) {
        // The signal result is posted back as 5051 (pull URL, flag, callback) or 5036 (error,
        // callback) so that the follow-up runs in handleMessage.
        SignalManager.getInstance().enableInnerCDN(serverUrl, roomId, sessionId, configJson, new IRCRTCResultDataCallback<String>() {
            @Override
            public void onSuccess(String pullUrl) {
                sendMessage(5051, pullUrl, enableInnerCDN, callBack);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                sendMessage(5036, errorCode, callBack);
            }
        });
    }

    private void enableInnerCDNSuccess(String pullUrl, boolean enableInnerCDN, IRCRTCResultCallback callBack) {
        // A broadcast value of 0 means the pull URL must be broadcast, and the CDN info is stored
        // later through 5038. Any other value stores the info locally with the flag and succeeds
        // without broadcasting.
        CDNResourceInfo cdnResourceInfo = new CDNResourceInfo(pullUrl);
        int broadcast = cdnResourceInfo.getBroadcast();
        if (broadcast == 0) {
            CDNServerBroadcast(mRoom.getRoomId(), pullUrl, enableInnerCDN, callBack);
        } else {
            cdnResourceInfo.setEnableInnerCDN(enableInnerCDN);
            mRoom.setCDNResourceInfo(cdnResourceInfo);
            ReportUtil.libRes(ReportUtil.TAG.ENABLE_INNER_CDN, "roomId|url|broadcast", mRoom.getRoomId(), pullUrl, broadcast);
            onSuccessCallback(callBack);
        }
    }

    /**
     * 广播CDN服务器
     *
     * @param roomId         房间id
     * @param pullUrl        拉流地址
     * @param enableInnerCDN 是否开启内置CDN
     * @param callBack       回调
     */
    private void CDNServerBroadcast(String roomId, final String pullUrl, boolean enableInnerCDN, final IRCRTCResultCallback callBack) {
        // Adds enableInnerCDN to the pull URL JSON and wraps it in a one-element array. For
        // example, {"broadcast":0} with true becomes [{"broadcast":0,"enableInnerCDN":true}]. On a
        // JSON error the value stays empty and the original URL is passed on. Two writes follow: a
        // diffusion of the value, whose result drives 5038 or 5037, and a room attribute write of
        // cdn_uris, whose failure is only reported.
        ReportUtil.libTask(ReportUtil.TAG.BROADCAST_CDN_SERVER, "roomId|pullUrl|enableInnerCDN", getRoomId(), pullUrl, enableInnerCDN);
        RTCStatusDate[] kv = new RTCStatusDate[1];
        String key = "cdn_uris";
        String value = "", tmpPullUrl = pullUrl;
        try {
            JSONObject tmpObj = new JSONObject(pullUrl);
            tmpObj.putOpt("enableInnerCDN", enableInnerCDN);
            tmpPullUrl = tmpObj.toString();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(tmpObj);
            value = jsonArray.toString();
        } catch (JSONException e) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "CDNServerBroadcast", "JSONException : " + e);
        }
        kv[0] = ResourceTools.getStatusDate(key, value);
        final String finalTmpPullUrl = tmpPullUrl;
        SignalManager.getInstance().diffusionKV(mRoom.getRoomId(),
                kv,
                "RCRTC:TotalContentResources",
                new RTCStatusDate[0],
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.BROADCAST_CDN_SERVER, "roomId", mRoom.getRoomId());
                        sendMessage(5038, finalTmpPullUrl, callBack);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.BROADCAST_CDN_SERVER, "roomId|code", getRoomId(), errorCode);
                        sendMessage(5037, callBack, errorCode);
                    }
                });

        SignalManager.getInstance().rtcPutInnerData(roomId,
                RCAttributeType.ROOM,
                "cdn_uris",
                value,
                null,
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.BROADCAST_CDN_SERVER, "code|desc", errorCode.getValue(), "Failed to set room properties (cdn_uris)");
                    }
                });
    }

    /**
     * 重连成功后主动获取一下属性，判断是否需要开启CDN合流
     */
    private void reconnectSuccessGetRoomAttributes() {
        //已开启内置CDN时重新广播CDN信息
        List<String> attributeKeys = new ArrayList<>();
        // Reads the cdn_uris room attribute after a reconnect. Only the first array element is
        // examined, and it is broadcast again, with no callback, only when its enableInnerCDN is
        // true. A failed read is ignored.
        attributeKeys.add("cdn_uris");
        SignalManager.getInstance().getAttributes(mRoom.getRoomId(),
                RCAttributeType.ROOM,
                attributeKeys,
                APIType.INNER_DATA,
                new IRCRTCResultDataCallback<Map<String, String>>() {
                    @Override
                    public void onSuccess(Map<String, String> map) {
                        if (map.size() > 0) {
                            String json_cdnUris = map.get("cdn_uris");
                            try {
                                JSONArray jsonArray = new JSONArray(json_cdnUris);
                                JSONObject object = jsonArray.optJSONObject(0);
                                boolean enableInnerCDN = false;
                                if (object != null) {
                                    if (object.has("enableInnerCDN")) {
                                        enableInnerCDN = object.optBoolean("enableInnerCDN");
                                    }

                                }

                                if (enableInnerCDN) {
                                    CDNServerBroadcast(mRoom.getRoomId(), object.toString(), true, null);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                    }
                });
    }

    private void switchToBroadcasterPublish(Pair pair) {

        // The state is reported before the pair is checked, so even a bad request leaves a trace.
        ReportUtil.libStatus(ReportUtil.TAG.SWITCH_TO_BROADCASTER, "desc|roomId|roomType|",
                "switchToBroadcasterPublish", mRoom.getRoomId(), mRoom.getRoomType().getRoomType());

        // Without the pair there is neither a stream list nor a callback, so the engine is told of
        // a parameter error and the room is released.
        if (pair == null) {
            ReportUtil.libError(ReportUtil.TAG.SWITCH_TO_BROADCASTER, "code|desc", RTCErrorCode.RongRTCCodeParameterError.getValue(), "pair is empty");
            RTCEngineImpl.getInstance().engineError(RTCErrorCode.RongRTCCodeParameterError);
            releaseRoom(null);
            return;
        }

        final List<RCRTCOutputStream> publishLiveStreams = (List<RCRTCOutputStream>) pair.first;

        final IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo> callback = (IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo>) pair.second;

        if (publishLiveStreams != null && publishLiveStreams.size() != 0) {

            ArrayList<RCRTCOutputStream> ret = new ArrayList<>();
            // 是否为纯音频
            final boolean isLiveAudio = mRoom.getRoomType() == RCRTCRoomType.LIVE_AUDIO;

            // A LIVE_AUDIO room publishes only the audio streams of the list, and null entries are
            // skipped. A LIVE_AUDIO_VIDEO room gets the same tiny stream handling as
            // publishStreams. Other room types publish the list unchanged.
            if (isLiveAudio) {
                for (RCRTCOutputStream stream : publishLiveStreams) {
                    if (stream != null && stream.getMediaType() == RCRTCMediaType.AUDIO) {
                        ret.add(stream);
                    }
                }
            } else if (mRoom.getRoomType() == RCRTCRoomType.LIVE_AUDIO_VIDEO) {
                if (mEngine.mEnableTinyStream && publishLiveStreams.contains(mEngine.getDefaultVideoStream())) {
                    RCTinyVideoOutStream tinyVideoOutStream = mEngine.mDefaultVideoStream.getTinyVideoOutStream();
                    if (tinyVideoOutStream == null) {
                        tinyVideoOutStream = new RCTinyVideoOutStream(mEngine.mUserId);
                        mEngine.mDefaultVideoStream.setTinyVideoOutStream(tinyVideoOutStream);
                        publishLiveStreams.add(tinyVideoOutStream);
                    }
                }
            }

            // The publish is queued as a kind 1 action. Its result returns as 5068 with the live
            // info, or as 5069, which releases the room.
            mActionQueue.offer(1, isLiveAudio ? ret : publishLiveStreams, new IRCRTCResultDataCallback<RCRTCLiveInfo>() {
                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    ReportUtil.libError(ReportUtil.TAG.SWITCH_TO_BROADCASTER, "code|desc", errorCode.getValue(), "publishStream failed");
                    sendMessage(5069, callback);
                }

                @Override
                public void onSuccess(RCRTCLiveInfo data) {
                    sendMessage(5068, data, callback);
                }
            });

        } else {
            // An empty or null stream list completes the switch at once with a null live info.
            onSuccessCallback(null, callback);
        }
    }


    /**
     * Tells the media server to turn the camera of the default video stream on or off. Both the
     * live info and a non-empty default video stream id are required, otherwise the attempt is
     * reported and dropped. For a mute the body is
     * {"sessionId":…,"version":2,"actions":[{"streamId":…,"camera":"off"}]}. Failures are silent.
     */
    private void sendModifyResourceToMediaServer(boolean isMute) {
        ReportUtil.appTask(ReportUtil.TAG.MCU_CLIENT_ACTION, "roomId|isMute", getRoomId(), isMute);
        if (mLiveInfo == null) {
            ReportUtil.appError(ReportUtil.TAG.MCU_CLIENT_ACTION, "desc", "RCRTCLiveInfo is empty");
            return;
        }

        String streamId = "";
        if (mRoom.getLocalUser() == null || mRoom.getLocalUser().getDefaultVideoStream() == null
                || TextUtils.isEmpty(streamId = mRoom.getLocalUser().getDefaultVideoStream().getStreamId())) {
            ReportUtil.appError(ReportUtil.TAG.MCU_CLIENT_ACTION, "desc", "DefaultVideoStream is empty");
            return;
        }

        String sessionId = mRoom.getSessionId(), configJson = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("sessionId", sessionId);
            jsonObject.putOpt("version", 2);
            JSONArray jsonArray = new JSONArray();
            JSONObject action = new JSONObject();
            action.putOpt("streamId", streamId);
            action.putOpt("camera", isMute ? "off" : "on");
            jsonArray.put(action);
            jsonObject.putOpt("actions", jsonArray);
            configJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            ReportUtil.appError(ReportUtil.TAG.MCU_CLIENT_ACTION, "code|desc", RTCErrorCode.RongRTCCodeParameterError.getValue(), e.getMessage());
            return;
        }
        SignalManager.getInstance().sendModifyResource(mRoom.getRoomId(), sessionId, configJson, new IRCRTCResultCallback() {
            @Override
            public void onSuccess() {
                ReportUtil.appRes(ReportUtil.TAG.MCU_CLIENT_ACTION, "code", ReportUtil.CODE_SUCCESS);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {

            }
        });
    }

    private void getRTCUserData(final RCRTCOtherRoom otherRoom, final RCRTCRemoteUser remoteUser) {
        SignalManager.getInstance().getRTCUserData(otherRoom.getRoomId(),
                new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
                    @Override
                    public void onSuccess(List<RTCUser> list, Object[] objects) {

                        String uris = null;
                        // Only the entry for the given remote user matters. Its uris are taken
                        // from the first such entry with data, and stay null otherwise.
                        for (RTCUser user : list) {
                            if (!TextUtils.equals(user.getUid(), remoteUser.getUserId())) {
                                continue;
                            }

                            Map<String, String> data = user.getData();
                            if (data != null) {
                                uris = data.get("uris");
                                break;
                            }
                        }
                        sendMessage(5078, otherRoom, remoteUser, uris);
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                        // An error still posts 5078 with null uris, so the user is added to the
                        // room without streams rather than being lost.
                        sendMessage(5078, otherRoom, remoteUser, null);
                    }
                });
    }

    /**
     * 获取本房间的用户数据
     *
     * @param roomId 本房间号
     */
    private void getRTCUserData(final String roomId) {
        // Fetches the main room's user list for the reconnect path: success posts 8003 with the
        // list, and an error posts 8004, which still queues a reconnect.
        SignalManager.getInstance().getRTCUserData(roomId, new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
            @Override
            public void onSuccess(List<RTCUser> list, Object[] objects) {
                sendMessage(8003, list);
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode coreErrorCode) {
                sendMessage(8004, coreErrorCode);
            }
        });
    }
}
