/*
 * Serves the engine while it is initialised but outside a room. A join request calls either the
 * signal server's viewer join or its full member join. Each asynchronous result is posted back as
 * a new message, so the room is built on the engine thread: an RCRoomImpl is stored in
 * mEngine.mRoom, its ping and statistics start, and the engine moves to InRoomState or
 * AudienceState. The state also serves user attributes, the status-report listener, probe and echo
 * tests, a repeated login, and unInit, which undoes init and returns to UnInitState.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCLocalUserImpl;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.module.HardwareTestManager;
import cn.rongcloud.rtc.proto.APIType;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetUtils;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCUser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Initialised but not in a room: joining starts here (2000, answered by 2001/2002) and unInit
 * (10000) ends here.
 */
public class IdleState extends AbstractBaseState {
    private static final String TAG = "IdleState";

    public IdleState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public String getName() {
        return "IdleState";
    }

    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper obj) {
        // Payload indexes follow the order of the sendMessage arguments; e.g. 2001 from joinRoom
        // carries {roomId, config, users, extra, callback}.
        switch (msg.what) {
            case 1010:
                // Config already exists here, so the new user's default streams are made at once;
                // initDefaultStreams returns early if streams are still held (same user), while a
                // different user first has the old streams released by imLogin.
                mEngine.mUnInitState.imLogin((String) obj.getData(0), (String) obj.getData(1));
                mEngine.mUnInitState.initDefaultStreams();
                return true;
            case 2000:
                joinRoom((String) obj.getData(0), (RCRTCRoomConfig) obj.getData(1),
                        (IRCRTCResultDataCallback<RCRTCRoom>) obj.getData(2));
                return true;
            case 2001:
                onJoinRoomSuccess((String) obj.getData(0), (RCRTCRoomConfig) obj.getData(1), (List<RTCUser>) obj.getData(2),
                        (Map<String, Object>) obj.getData(3), (IRCRTCResultDataCallback<RCRTCRoom>) obj.getData(4));
                return true;
            case 2002:
                onFailedCallback((RTCErrorCode) obj.getData(0), (IRCRTCResultDataCallback<RCRTCRoom>) obj.getData(1));
                return true;
            case 2003:
                onViewerJoinSuccess((String) obj.getData(0), (RCRTCRoomConfig) obj.getData(1),
                        (IRCRTCResultDataCallback<RCRTCRoom>) obj.getData(2));
                return true;
            case 3303:
            case 3304:
            case 3305:
                // User attributes work outside a room (roomId ""); room attributes stay unhandled.
                if (obj.getData(0) != RCAttributeType.USER) {
                    return false;
                }
                if (msg.what == 3303) {
                    SignalManager.getInstance().setAttributeValue((String) obj.getData(5), RCAttributeType.USER,
                            (String) obj.getData(1), (String) obj.getData(2), (MessageContent) obj.getData(3),
                            (IRCRTCResultCallback) obj.getData(4));
                } else if (msg.what == 3304) {
                    SignalManager.getInstance().deleteAttributes((String) obj.getData(4), RCAttributeType.USER,
                            (List<String>) obj.getData(1), (MessageContent) obj.getData(2),
                            (IRCRTCResultCallback) obj.getData(3));
                } else {
                    SignalManager.getInstance().getAttributes((String) obj.getData(3), RCAttributeType.USER,
                            (List<String>) obj.getData(1), APIType.OUTER_DATA,
                            (IRCRTCResultDataCallback<Map<String, String>>) obj.getData(2));
                }
                return true;
            case 2010:
                // Kept by the core, so a listener registered before joining reports once in a room.
                mEngine.mRTCCore.setRTCStatusReportListener((IRCRTCStatusReportListener) obj.getData());
                return true;
            case 2011:
                mEngine.mRTCCore.setRTCStatusReportListener(null);
                return true;
            case 2066:
                mEngine.mRTCCore.startProbeTest((IRCRTCResultCallback) obj.getData());
                return true;
            case 2067:
                mEngine.mRTCCore.stopProbeTest((IRCRTCResultCallback) obj.getData());
                return true;
            case 2101:
                ((HardwareTestManager) obj.getData(0)).startEchoTest((Integer) obj.getData(1));
                return true;
            case 2102:
                ((HardwareTestManager) obj.getData()).stopEchoTest();
                return true;
            case 10000:
                unInit();
                return true;
            default:
                return false;
        }
    }

    /**
     * Signal callbacks only post messages, so every state change happens later on the engine
     * thread. An audience member of a non-meeting room takes the viewer join, which returns no
     * member list (result 2003). Everyone else takes the full join with the config's user data and
     * join type (result 2001). Either path reports failure as 2002.
     */
    private void joinRoom(final String roomId, final RCRTCRoomConfig config, final IRCRTCResultDataCallback<RCRTCRoom> callback) {
        mEngine.storePreSpeakerphoneState();
        if (config.getRoomType() != RCRTCRoomType.MEETING && config.getLiveRole() == RCRTCLiveRole.AUDIENCE) {
            SignalManager.getInstance().viewerJoinRoom(roomId, new IRCRTCResultCallback() {
                @Override
                public void onSuccess() {
                    sendMessage(2003, roomId, config, callback);
                }

                @Override
                public void onFailed(RTCErrorCode code) {
                    sendMessage(2002, code, callback);
                }
            });
            return;
        }
        SignalManager.getInstance().joinRoom(roomId, null, config.getLocalUserDatas(), config.getJoinType(), new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Map<String, Object>>() {
            @Override
            public void onSuccess(List<RTCUser> users, Map<String, Object> extra) {
                sendMessage(2001, roomId, config, users, extra, callback);
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                sendMessage(2002, RTCErrorCode.valueOf(code.getValue()), callback);
            }
        });
    }

    /** Builds the room with the members already in it, then moves to InRoomState with it. */
    private void onJoinRoomSuccess(String roomId, RCRTCRoomConfig config, List<RTCUser> users, Map<String, Object> extra,
                                   IRCRTCResultDataCallback<RCRTCRoom> callback) {
        // A meeting room has no role; otherwise the live role's enum name is used, e.g. "AUDIENCE"
        // or "BROADCASTER".
        String role = config.getRoomType() == RCRTCRoomType.MEETING ? null : config.getLiveRole().name();
        Map<String, RCRTCRemoteUser> remoteUsers = new LinkedHashMap<>();
        // The member list includes the local user, whose uid is skipped. The LinkedHashMap keeps
        // server order, and a repeated uid overwrites the earlier value while keeping its first
        // position.
        for (RTCUser user : users) {
            if (!TextUtils.equals(user.getUid(), mEngine.mUserId)) {
                remoteUsers.put(user.getUid(), RCRemoteUserImpl.parseRemoteUsers(user.getUid(), user.getData().get("uris")));
            }
        }
        RCRoomImpl room = new RCRoomImpl(roomId, config, (String) extra.get("joinRoomSessionId"),
                new RCLocalUserImpl(mEngine.mUserId, role), remoteUsers, mEngine.mCallbackHandler);
        FinLog.i(TAG, "joined room: " + roomId + ", members: " + remoteUsers.keySet());
        // transitionTo only records the target, and the next state's enter runs after this handler
        // returns, so mRoom is already in place by then.
        mEngine.mRoom = room;
        room.getPingManager().start();
        RongRtcStatMagr.instance.start(roomId, config.getLiveRole());
        transitionTo(mEngine.mInRoomState);
        onJoinedCallback(room, callback);
    }

    /** The audience's room has no members: the live streams and the CDN come from the room's key-values (2086). */
    private void onViewerJoinSuccess(String roomId, RCRTCRoomConfig config, IRCRTCResultDataCallback<RCRTCRoom> callback) {
        // The viewer join returns no session id, so a random UUID is used for the room.
        RCRoomImpl room = new RCRoomImpl(roomId, config, UUID.randomUUID().toString(),
                new RCLocalUserImpl(mEngine.mUserId, RCRTCLiveRole.AUDIENCE.name()), null, mEngine.mCallbackHandler);
        mEngine.mRoom = room;
        room.getPingManager().start();
        RongRtcStatMagr.instance.start(roomId, RCRTCLiveRole.AUDIENCE);
        transitionTo(mEngine.mAudienceState);
        // Queued after this handler, so by the time it is dispatched the transition has run and
        // AudienceState receives it.
        sendMessage(2086, roomId);
        onJoinedCallback(room, callback);
    }

    /** The transition takes effect once this message is handled: the app hears of the join after it. */
    private void onJoinedCallback(final RCRoomImpl room, final IRCRTCResultDataCallback<RCRTCRoom> callback) {
        // Posted after 2086 was queued, so the app's success callback runs after the new state has
        // been entered and has handled 2086.
        mEngine.getHandler().post(new Runnable() {
            @Override
            public void run() {
                onSuccessCallback(room, callback);
            }
        });
    }

    /** Releases what init made and goes back to UnInitState. */
    private void unInit() {
        ReportUtil.libTask(ReportUtil.TAG.RTCUNINIT);
        // The streams and plugins are released, and the listener and probe cleared on the core,
        // while mRTCCore is still set. Nulling mConfig afterwards makes initDefaultStreams return
        // early until the next init; mUserId is kept, so that init rebuilds streams for the same
        // user.
        mEngine.mUnInitState.releaseDefaultStreams();
        mEngine.unInitFaceBeautyPlugin();
        mEngine.unInitVoiceBeautyPlugin();
        mEngine.mRTCCore.setRTCStatusReportListener(null);
        mEngine.mRTCCore.stopProbeTest(null);
        NetUtils.unregisterNetStateListener(mEngine.mContext);
        mEngine.mRTCCore = null;
        mEngine.mConfig = null;
        mEngine.mAudioConfig = null;
        transitionTo(mEngine.mUnInitState);
    }
}
