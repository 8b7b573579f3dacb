/*
 * Each switch runs in two halves. The request (5074 or 5075) starts a signal call whose callback
 * posts a result message (5080–5083) back to this state. On success the result updates the local
 * user's role and moves to AudienceState or InRoomState; on failure it returns to a prior state.
 * Because every other message is deferred, those messages replay at the front of the queue once
 * the switch ends. handleMessage always returns true, so nothing reaches unhandledMessage during a
 * switch.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.util.Pair;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCSwitchRoleDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.RTCUser;

import java.util.List;
import java.util.Map;

/**
 * A live-room role switch in progress: 5074 (broadcaster to audience, from InRoomState's 5060) and
 * 5075 (audience to broadcaster, from AudienceState's 5064). The room is kept; every other message
 * waits for the state the switch ends in.
 */
public class SwitchingState extends AbstractBaseState {
    private static final String TAG = "SwitchingState";

    public SwitchingState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper obj) {
        // Read on every message; the switch is entered from an in-room state, where mEngine.mRoom
        // is set.
        RCRoomImpl room = mEngine.mRoom;
        switch (msg.what) {
            case 5074:
                toAudience(room, (IRCRTCResultCallback) obj.getData());
                break;
            case 5075:
                toBroadcaster(room, (List<RCRTCOutputStream>) obj.getData(0), (IRCRTCSwitchRoleDataCallback) obj.getData(1));
                break;
            case 5080: {
                // The broadcaster's media and IM membership are gone: the room is kept for the audience.
                mEngine.mInRoomState.switchToAudienceSuccess();
                room.getLocalUser().setRole(RCRTCLiveRole.AUDIENCE.name());
                transitionTo(mEngine.mAudienceState);
                // Queued after this handler, so AudienceState, entered once the handler returns,
                // receives it.
                sendMessage(2086, room.getRoomId());
                onSuccessCallback((IRCRTCResultCallback) obj.getData());
                break;
            }
            case 5081: {
                room.getLocalUser().setRole(RCRTCLiveRole.BROADCASTER.name());
                room.setVirtualLiveUser(null);
                // Reconciles the room's known members against the list the broadcaster join
                // returned.
                room.getPingManager().diffUsers(room, (List<RTCUser>) obj.getData(0));
                // Statistics are restarted so that they run under the new role.
                RongRtcStatMagr.instance.release();
                RongRtcStatMagr.instance.start(room.getRoomId(), RCRTCLiveRole.BROADCASTER);
                transitionTo(mEngine.mInRoomState);
                // InRoomState reads the raw Pair from msg.obj.
                sendMessage(5067, (Object) new Pair<>(obj.getData(1), obj.getData(2)));
                break;
            }
            case 5082:
                // Back to where the switch started, with the room unchanged.
                transitionTo((AbstractBaseState) obj.getData(0));
                onFailedCallback((RTCErrorCode) obj.getData(1), (IRCRTCResultCallback) obj.getData(2));
                break;
            case 5083:
                // A failed broadcaster join leaves the engine in AudienceState.
                transitionTo(mEngine.mAudienceState);
                onFailedCallback((RTCErrorCode) obj.getData(0), (IRCRTCSwitchRoleDataCallback) obj.getData(1));
                break;
            default:
                // Kept as a copy and replayed once one of the cases above transitions.
                mEngine.deferMessage(msg);
                break;
        }
        return true;
    }

    private void toAudience(RCRoomImpl room, final IRCRTCResultCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.SWITCH_TO_AUDIENCE, "roomId", room.getRoomId());
        // A meeting room has no live roles. The failure goes through 5082 like a signal failure,
        // so it returns to InRoomState by the same path.
        if (room.getRoomType() == RCRTCRoomType.MEETING) {
            sendMessage(5082, mEngine.mInRoomState, RTCErrorCode.ILLEGALSTATE, callback);
            return;
        }
        // /exit drops everything published and subscribed; the IM membership goes as well.
        SignalManager.getInstance().leaveRoom(room.getRoomId(), room.getRoomType(), room.getClientSessionId(),
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        sendMessage(5080, callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        sendMessage(5082, mEngine.mInRoomState, errorCode, callback);
                    }
                });
    }

    private void toBroadcaster(RCRoomImpl room, final List<RCRTCOutputStream> streams,
                               final IRCRTCSwitchRoleDataCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.SWITCH_TO_BROADCASTER, "roomId", room.getRoomId());
        // AudienceState's exit keeps the player; a broadcaster has none.
        if (mEngine.mPlayer != null) {
            mEngine.mPlayer.release();
            mEngine.mPlayer.quitLooper();
            mEngine.mPlayer = null;
        }
        // quitLive is given no callback, so its result is not awaited before the join.
        SignalManager.getInstance().quitLive(null, room.getRoomType().getRoomType(), room.getSessionId(),
                room.getClientSessionId(), null);
        // Joins with the BROADCASTER role, reusing the original room config's user data and join
        // type.
        SignalManager.getInstance().joinRoom(room.getRoomId(), RCRTCLiveRole.BROADCASTER.name(),
                room.getRoomConfig().getLocalUserDatas(), room.getRoomConfig().getJoinType(),
                new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Map<String, Object>>() {
                    @Override
                    public void onSuccess(List<RTCUser> users, Map<String, Object> extra) {
                        // Sent as slots 0, 1 and 2 of 5081: the new member list, the streams to
                        // publish, and the app's callback.
                        sendMessage(5081, users, streams, callback);
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode code) {
                        FinLog.e(TAG, "switch to broadcaster failed: " + code);
                        sendMessage(5083, RTCErrorCode.valueOf(code.getValue()), callback);
                    }
                });
    }
}
