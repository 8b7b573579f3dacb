/*
 * Routes every call from the RTC engine to one of two back ends. Media-server calls pass straight
 * through to a MediaSignalWrapper; room membership, key-values, signalling messages and cross-room
 * invitations go through the IM library's RTC client. The two sides meet at the RTC token:
 * joinRoom, viewerJoinRoom and startRTCProbe fetch one on the IM side and hand it to the media
 * client, and leaving a room resets the media client. App attributes and the SDK's inner data
 * share the same key-value stores and are kept apart by the "app:" prefix. Outgoing signalling
 * bodies are JSON text wrapped into the message class that matches objectName, and invitation
 * timeouts run on a local timer.
 */
package cn.rongcloud.rtc.signal;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCConnectionState;
import cn.rongcloud.rtc.base.RCRTCJoinType;
import cn.rongcloud.rtc.base.RCRTCJoinedRoomInfo;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proto.APIType;
import cn.rongcloud.rtc.proxy.message.CancelInviteMessage;
import cn.rongcloud.rtc.proxy.message.EndInviteMessage;
import cn.rongcloud.rtc.proxy.message.InviteAnswerMessage;
import cn.rongcloud.rtc.proxy.message.InviteMessage;
import cn.rongcloud.rtc.proxy.message.InviteTimeoutMessage;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.TotalContentResources;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.SubscribeLiveDataResult;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;
import io.rong.imlib.model.RTCUser;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's one gateway to both back ends: the IM server (rooms, key-values, signalling messages,
 * cross-room invitations) and, through MediaSignalWrapper, the media server. Callbacks come on the IM
 * or HTTP threads.
 */
public class SignalManager {
    private static final String TAG = "SignalManager";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * An eager singleton, so every caller shares the one timer, pending-invitation map and media
     * client below.
     */
    private static final SignalManager INSTANCE = new SignalManager();
    // The app's attributes (OUTER_DATA) are stored under this key prefix, apart from the SDK's inner data.
    private static final String APP_KEY = "app:";

    private final IMSignalWrapper mImSignal = new IMSignalWrapper();
    /**
     * Token of the last probe start, reused by stopRTCProbe. It is volatile because it is written
     * in a token callback and read on the caller's thread.
     */
    private volatile String mProbeToken;
    /**
     * The last status passed to onIMConnectChanged. It is null until the first call, so the first
     * status ever seen can never count as a drop from CONNECTED.
     */
    private volatile IRongCoreListener.ConnectionStatusListener.ConnectionStatus mIMStatus;
    // Pending invitations: invitee user id -> session id of the latest one.
    private final Map<String, String> mPendingInvites = new ConcurrentHashMap<>();
    /**
     * A daemon timer, so it does not keep the JVM from exiting. All invitation timeout tasks run
     * one after another on its single thread.
     */
    private final Timer mInviteTimer = new Timer("InviteTimeout", true);
    /**
     * The media client is given this class's IMSignalWrapper; the key listener below only logs.
     */
    private final MediaSignalWrapper mMediaSignal = new MediaSignalWrapper(mImSignal,
            new IUpdateUdpObfuscationKeyListener() {
                @Override
                public void onUpdate(String udpObfuscationKey) {
                    // The transport does not obfuscate, so the key is only noted.
                    FinLog.d(TAG, "udp obfuscation key updated");
                }
            });

    public static SignalManager getInstance() {
        return INSTANCE;
    }

    private static IMLibRTCClient im() {
        return IMLibRTCClient.getInstance();
    }

    // ---- media server ----

    public void setMediaServerUrl(String url) {
        // This and the media-server methods below pass their arguments straight to the media
        // client and hand its results back unchanged.
        mMediaSignal.setMediaServerUrl(url);
    }

    public void sendSDPOffer(String roomId, SessionDescription sdp, String clientSessionId,
                             List<? extends IStreamResource> pubStreams, List<? extends IStreamResource> subStreams,
                             RCRTCRoomType roomType, String autoMixJSONInfo, String role,
                             IRCRTCResultDataCallback<ExchangeSDPDataResult> callback) {
        mMediaSignal.sendSDPOffer(roomId, sdp, clientSessionId, pubStreams, subStreams, roomType, autoMixJSONInfo,
                role, callback);
    }

    public void subscribeLive(SessionDescription sdp, String liveUrl, RCRTCAVStreamType avStreamType,
                              List<? extends IStreamResource> subStreams, String sessionId, String clientSessionId,
                              IRCRTCResultDataCallback<SubscribeLiveDataResult> callback) {
        mMediaSignal.subscribeLive(sdp, liveUrl, avStreamType, subStreams, sessionId, clientSessionId, callback);
    }

    public void onResolutionChanged(String roomId, RCRTCRoomType roomType, String clientSessionId,
                                    List<? extends IStreamResource> pubStreams, IRCRTCResultCallback callback) {
        mMediaSignal.onResolutionChanged(roomId, roomType, clientSessionId, pubStreams, callback);
    }

    /**
     * A link that goes away other than by sign-out or kick is reconnecting (8104, heard in a room); the room is
     * rejoined when it is CONNECTED again (1012).
     */
    public void onIMConnectChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus status) {
        // The media client hears every status first, before the reconnect check below.
        mMediaSignal.onIMConnectChanged(status);
        // Only a fall from CONNECTED raises the reconnecting state, and sign-out and being kicked
        // by another login do not count. Example: CONNECTED followed by two other statuses sends
        // 8104 once, for the first; CONNECTED then SIGN_OUT sends nothing.
        if (mIMStatus == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED
                && status != IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED
                && status != IRongCoreListener.ConnectionStatusListener.ConnectionStatus.SIGN_OUT
                && status != IRongCoreListener.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
            RTCEngineImpl.getInstance().sendMessage(8104, RCRTCConnectionState.RECONNECTING);
        }
        // Stored after the check, so the comparison always sees the previous status.
        mIMStatus = status;
    }

    public boolean wisseIsEnable() {
        return mMediaSignal.wisseIsEnable();
    }

    public void reportWisseInfo(String roomId, int roomType, String sessionId, long startSec, long endSec) {
        mMediaSignal.reportWisseInfo(roomId, roomType, sessionId, startSec, endSec);
    }

    public void setMCUConfig(String serverUrl, String roomId, String sessionId, String configJson,
                             IRCRTCResultDataCallback<String> callback) {
        mMediaSignal.setMCUConfig(serverUrl, roomId, sessionId, configJson, callback);
    }

    public void enableInnerCDN(String serverUrl, String roomId, String sessionId, String configJson,
                               IRCRTCResultDataCallback<String> callback) {
        mMediaSignal.enableInnerCDN(serverUrl, roomId, sessionId, configJson, callback);
    }

    public void getCDNUri(String cdnServer, String roomId, String sessionId, int width, int height, int fps,
                          IRCRTCResultDataCallback<Object[]> callback) {
        mMediaSignal.getCDNUri(cdnServer, roomId, sessionId, width, height, fps, callback);
    }

    public void sendModifyResource(String roomId, String sessionId, String configJson, IRCRTCResultCallback callback) {
        mMediaSignal.sendModifyResource(roomId, sessionId, configJson, callback);
    }

    public void quitLive(String liveUrl, int roomType, String sessionId, String clientSessionId,
                         IRCRTCResultCallback callback) {
        mMediaSignal.quitLive(liveUrl, roomType, sessionId, clientSessionId, callback);
    }

    /** Leaves the media server room (/exit) and the IM room. */
    public void leaveRoom(String roomId, RCRTCRoomType roomType, String clientSessionId, IRCRTCResultCallback callback) {
        // Only the media server's /exit result reaches callback; the IM leave below runs with no
        // callback, so its failure goes unreported.
        mMediaSignal.quit(roomId, roomType, clientSessionId, callback);
        // The server pinned for this room is not the next room's.
        mMediaSignal.reset();
        im().leaveRTCRoom(roomId, null);
    }

    // ---- IM server ----

    public boolean imSignalIsConnected() {
        // Asks the IM client directly instead of reading mIMStatus, which only knows the statuses
        // that were passed to onIMConnectChanged.
        return RongCoreClient.getInstance().getCurrentConnectionStatus()
                == IRongCoreListener.ConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    /** True when the navigation info has an RTC engine (engineType 4). */
    public boolean voipIsEnable() {
        String voIPInfo = im().getVoIPInfo();
        if (TextUtils.isEmpty(voIPInfo)) {
            return false;
        }
        try {
            // Expects {"callEngine":[{"engineType":...}, ...]}. One matching entry is enough, and
            // a missing "callEngine" falls into the catch below.
            JSONArray engines = new JSONObject(voIPInfo).getJSONArray("callEngine");
            for (int i = 0; i < engines.length(); i++) {
                if (engines.getJSONObject(i).optInt("engineType") == 4) {
                    return true;
                }
            }
        } catch (JSONException e) {
            // Malformed navigation text is logged and counts as disabled.
            FinLog.e(TAG, "voipIsEnable: " + e.getMessage());
        }
        return false;
    }

    /** The room, if userId is a member of it now (one entry), else none; outside a room (roomId "") none. */
    public void queryJoinedRoom(final String roomId, final String userId,
                                final IRCRTCResultDataCallback<RCRTCJoinedRoomInfo[]> callback) {
        if (TextUtils.isEmpty(roomId)) {
            // "" holds the user's global key-values on the IM server, not a room.
            callback.onSuccess(new RCRTCJoinedRoomInfo[0]);
            return;
        }
        // Asks for the room's member list. A user who is not in it and an empty room both answer
        // an empty array, not a failure.
        im().getRTCUserData(roomId, new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
            @Override
            public void onSuccess(List<RTCUser> users, Object[] extra) {
                for (RTCUser user : users) {
                    // TextUtils.equals also accepts a null uid without throwing.
                    if (TextUtils.equals(user.getUid(), userId)) {
                        callback.onSuccess(new RCRTCJoinedRoomInfo[]{new RCRTCJoinedRoomInfo(roomId)});
                        return;
                    }
                }
                callback.onSuccess(new RCRTCJoinedRoomInfo[0]);
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
            }
        });
    }

    /** The keep-alive of a joined room; it fails when the IM link is down or the user is no member any more. */
    public void rtcPing(String roomId, IRCRTCResultCallback callback) {
        // operation() adapts the IM callback, and a null callback is allowed.
        im().rtcPing(roomId, operation(callback));
    }

    /**
     * Joins (or rejoins) the IM side of the RTC room with the local user data as the user's key-values there, then
     * hands its RTC token to the media server client. liveRole names the role a live-room member switches to by
     * this join (null for a plain join).
     */
    public void joinRoom(final String roomId, String liveRole, Map<String, String> localUserDatas,
                         RCRTCJoinType joinType, final IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Map<String, Object>> callback) {
        // The answer first passes through innerRoomData, so extra's "joinRoomData" holds only
        // inner data, with no "app:" keys, by the time the code below sees it.
        im().joinRTCRoom(roomId, joinType(joinType), liveRole, localUserDatas, innerRoomData(new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Map<String, Object>>() {
            @Override
            public void onSuccess(final List<RTCUser> users, final Map<String, Object> extra) {
                // The token is fetched only after the IM join succeeds, and the media client has
                // it before callback hears of success.
                im().getRTCToken(roomId, new IRongCoreCallback.ResultCallback<String>() {
                    @Override
                    public void onSuccess(String token) {
                        startRoomSession(token);
                        callback.onSuccess(users, extra);
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode code) {
                        // If the token cannot be had, the IM join is undone so the user is not
                        // left in the IM room without a token; the leave's own result is not
                        // awaited.
                        im().leaveRTCRoom(roomId, null);
                        callback.onError(code);
                    }
                });
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                // A failed IM join fetches no token and leaves the media client untouched.
                callback.onError(code);
            }
        }));
    }

    /**
     * A new room starts on its token and on the media server navigation gives, not on one an answer
     * pinned for the last room (an answer still in flight at the leave may pin it again).
     */
    private void startRoomSession(String token) {
        mMediaSignal.reset();
        mMediaSignal.setRtcToken(token);
    }

    public void joinOtherRoom(String roomId, RCRTCRoomType roomType, RCRTCJoinType joinType, String extraKey,
                              String extraValue, IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Map<String, Object>> callback) {
        // Joins a further room with no live role, using the single pair extraKey to extraValue as
        // the user's data there. No token is fetched, so the media client keeps the current
        // session.
        im().joinRTCRoom(roomId, joinType(joinType), null, Collections.singletonMap(extraKey, extraValue),
                innerRoomData(callback));
    }

    private static int joinType(RCRTCJoinType joinType) {
        // A null join type becomes 0; otherwise the enum's ordinal is sent, so reordering the enum
        // changes what goes to the server.
        return joinType == null ? 0 : joinType.ordinal();
    }

    /**
     * Unlike getAttributes, the members' data comes back unfiltered, "app:" keys included.
     */
    public void getRTCUserData(String roomId, IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callback) {
        im().getRTCUserData(roomId, callback);
    }

    public void sendleaveOtherRoomMessage(String roomId, IRCRTCResultCallback callback) {
        // Leaves only that IM room; unlike leaveRoom, the media client is not reset.
        im().leaveRTCRoom(roomId, operation(callback));
    }

    /** The audience joins without IM membership: it only needs an RTC token for the media server. */
    public void viewerJoinRoom(String roomId, final IRCRTCResultCallback callback) {
        // There is no IM join to undo here, so a token failure is simply reported.
        im().getRTCToken(roomId, new IRongCoreCallback.ResultCallback<String>() {
            @Override
            public void onSuccess(String token) {
                startRoomSession(token);
                callback.onSuccess();
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
            }
        });
    }

    /** The probe runs outside any room, on an RTC token of the user's own (its room id is the user id). */
    public void startRTCProbe(final SessionDescription offer, final String clientSessionId,
                              final IRCRTCResultDataCallback<SessionDescription> callback) {
        im().getRTCToken(mImSignal.getUserId(), new IRongCoreCallback.ResultCallback<String>() {
            @Override
            public void onSuccess(String token) {
                // Kept before the probe starts, so stopRTCProbe has it even while the probe answer
                // is still pending.
                mProbeToken = token;
                mMediaSignal.startRTCProbe(offer, token, clientSessionId, callback);
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
            }
        });
    }

    public void stopRTCProbe(String clientSessionId, IRCRTCResultCallback callback) {
        // Uses whatever token the last start stored, which is null if no probe was started.
        mMediaSignal.stopRTCProbe(mProbeToken, clientSessionId, callback);
    }

    public void viewerQuitRoom(String roomId, IRCRTCResultCallback callback) {
        // As leaveRoom: the server pinned for this room is not the next room's.
        mMediaSignal.reset();
        im().leaveRTCRoom(roomId, operation(callback));
    }

    public void sendIMSignal(String roomId, MessageContent content, IRongCoreCallback.ISendMessageCallback callback) {
        // Sends a ready-made message to the whole room with no object-name lookup, unlike send().
        im().sendRTCMessage(roomId, null, null, content, callback);
    }

    public void pullKV(String roomId, final IRCRTCResultDataCallback<Map<String, String>> callback) {
        im().getRTCRoomData(roomId, new IRongCoreCallback.ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                // The null key list and false flag return every key of the inner data, meaning
                // those without "app:".
                callback.onSuccess(select(result, null, false));
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
            }
        });
    }

    /** Room attributes are the room's key-values, user attributes the current user's ones in the room. */
    public void setAttributeValue(String roomId, RCAttributeType type, String key, String value,
                                  MessageContent message, IRCRTCResultCallback callback) {
        // The prefix is added on write and cut again by select, so key "mic" is stored as
        // "app:mic" and read back as "mic".
        putData(roomId, type, new RTCStatusDate[]{new RTCStatusDate(APP_KEY + key, value)}, message, callback);
    }

    public void deleteAttributes(String roomId, RCAttributeType type, List<String> keys, MessageContent message,
                                 IRCRTCResultCallback callback) {
        // A null key list gives an empty batch; putData still runs, and message is still sent once
        // the write succeeds.
        RTCStatusDate[] kv = new RTCStatusDate[keys == null ? 0 : keys.size()];
        for (int i = 0; i < kv.length; i++) {
            // A null value marks the prefixed key for deletion in the store.
            kv[i] = new RTCStatusDate(APP_KEY + keys.get(i), null);
        }
        putData(roomId, type, kv, message, callback);
    }

    /** The SDK's inner data (e.g. "cdn_uris" of the room), kept apart from the app's attributes. */
    public void rtcPutInnerData(String roomId, RCAttributeType type, String key, String value, MessageContent message,
                                IRCRTCResultCallback callback) {
        // Written without the prefix, so select treats it as inner data unless the key itself
        // begins with "app:".
        putData(roomId, type, new RTCStatusDate[]{new RTCStatusDate(key, value)}, message, callback);
    }

    /** The asked keys (all for an empty list) of the room's or the current user's app attributes or inner data. */
    public void getAttributes(String roomId, RCAttributeType type, final List<String> keys, APIType apiType,
                              final IRCRTCResultDataCallback<Map<String, String>> callback) {
        // OUTER_DATA selects the app's attributes, and any other APIType selects the inner data.
        final boolean app = apiType == APIType.OUTER_DATA;
        if (type == RCAttributeType.ROOM) {
            im().getRTCRoomData(roomId, new IRongCoreCallback.ResultCallback<Map<String, String>>() {
                @Override
                public void onSuccess(Map<String, String> result) {
                    // Filtering runs on the IM callback thread before the caller hears the result.
                    callback.onSuccess(select(result, keys, app));
                }

                @Override
                public void onError(IRongCoreEnum.CoreErrorCode code) {
                    callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                }
            });
            return;
        }
        // Any type other than ROOM reads from the member list. The result is the current user's
        // data, or an empty map if the user is not listed or has none.
        im().getRTCUserData(roomId, new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
            @Override
            public void onSuccess(List<RTCUser> users, Object[] extra) {
                Map<String, String> data = new HashMap<>();
                for (RTCUser user : users) {
                    // Should the user appear twice, the last entry with data wins.
                    if (TextUtils.equals(user.getUid(), mImSignal.getUserId()) && user.getData() != null) {
                        data = user.getData();
                    }
                }
                callback.onSuccess(select(data, keys, app));
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
            }
        });
    }

    /** Stores the user's key-values, then tells the room: objectName built from kv, one message per extra entry. */
    public void rtcSetUserResource(final String roomId, final RTCStatusDate[] kv, final String objectName,
                                   final RTCStatusDate[] extraKv, final IRCRTCResultCallback callback) {
        // The data is stored first and announced second: the room hears of the change only after
        // the store succeeds, and a failed store sends nothing.
        im().setRTCUserData(roomId, kv, new IRongCoreCallback.OperationCallback() {
            @Override
            public void onSuccess() {
                // callback goes on to diffusionKV, so from here it reports the main message's
                // send, not the store.
                diffusionKV(roomId, kv, objectName, extraKv, callback);
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                }
            }
        });
    }

    /** Tells the room without storing anything: objectName built from kv, one message per extra entry. */
    public void diffusionKV(String roomId, RTCStatusDate[] kv, String objectName, RTCStatusDate[] extraKv,
                            IRCRTCResultCallback callback) {
        JSONObject body = new JSONObject();
        try {
            // Each pair becomes one body field. A later duplicate key overwrites an earlier one,
            // and a null value leaves its key out.
            for (RTCStatusDate entry : kv) {
                body.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            // A failing put ends the loop, and whatever was built so far is still sent.
            FinLog.e(TAG, "diffusionKV: " + e.getMessage());
        }
        // The extra messages go first, each named by its key with its value as the body; they have
        // no callback, so their results are not reported.
        if (extraKv != null) {
            for (RTCStatusDate entry : extraKv) {
                send(roomId, null, entry.getKey(), entry.getValue(), null);
            }
        }
        // Only this last send reports to callback, so success says nothing about the extra
        // messages.
        send(roomId, null, objectName, body.toString(), callback);
    }

    /**
     * Sends the invitation. The IM server keeps no invitations, so the invitation timer runs here: when the
     * latest invitation to this invitee is still uncancelled after timeout seconds (if > 0), both sides get the timeout.
     */
    public void requestJoinOtherRoom(final String inviteeRoomId, final String inviteeUserId, final String mainRoomId,
                                     int timeout, final String inviteSessionId, String inviteInfo,
                                     IRCRTCResultCallback callback) {
        // The send result goes only to callback; the pending entry and the timer below are set up
        // whatever it turns out to be.
        send(inviteeRoomId, inviteeUserId, InviteMessage.OBJECT_NAME, inviteInfo, callback);
        // A newer invitation to the same invitee replaces the older session id. Example: A then B
        // to user u; when A's timer runs remove(u, A), it finds B and sends nothing.
        mPendingInvites.put(inviteeUserId, inviteSessionId);
        // With no timeout, the entry stays until cancelRequestJoinOtherRoom removes it or a newer
        // invitation replaces it.
        if (timeout <= 0) {
            return;
        }
        // The body is built now from the arguments, so the task depends on no later state.
        final String body = json("inviteSessionId", inviteSessionId, "inviteInfo", inviteInfo).toString();
        // Captured now, so the timeout reaches the user who sent the invitation even if the
        // current user changes before the timer fires.
        final String inviterUserId = mImSignal.getUserId();
        // The delay is timeout seconds taken to milliseconds in long arithmetic: 30 gives 30000
        // ms, and large values cannot overflow int.
        mInviteTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Two-argument remove is atomic and succeeds only while this invitation is still
                // the latest. A cancel or a newer invitation in the meantime therefore silences
                // both messages, and a concurrent cancel and timeout cannot both win.
                if (mPendingInvites.remove(inviteeUserId, inviteSessionId)) {
                    // The timeout goes to the invitee in its room and to the inviter in the main
                    // room, each with the same body.
                    send(inviteeRoomId, inviteeUserId, InviteTimeoutMessage.OBJECT_NAME, body, null);
                    send(mainRoomId, inviterUserId, InviteTimeoutMessage.OBJECT_NAME, body, null);
                }
            }
        }, timeout * 1000L);
    }

    public void cancelRequestJoinOtherRoom(String inviteeRoomId, String inviteeUserId, String mainRoomId,
                                           String localUserId, String inviteSessionId, String extra,
                                           IRCRTCResultCallback callback) {
        // Clears the entry only while it holds this session, so cancelling an older invitation
        // leaves a newer one's timer armed.
        mPendingInvites.remove(inviteeUserId, inviteSessionId);
        // json() turns a null extra into "".
        JSONObject info = json("inviterRoomId", mainRoomId, "inviterUserId", localUserId, "extra", extra);
        // The info is nested as JSON text under "inviteInfo", the same shape the timeout body
        // uses.
        send(inviteeRoomId, inviteeUserId, CancelInviteMessage.OBJECT_NAME,
                json("inviteSessionId", inviteSessionId, "inviteInfo", info.toString()).toString(), callback);
    }

    /** Answers the inviter; an accepted invitation is also stored as PK key-value in both rooms. */
    public void responseJoinOtherRoom(String inviterRoomId, String inviterUserId, boolean agree, String extra,
                                      boolean inviteeAutoMix, String mainRoomId, InviteInfo inviteInfo, String roomKey,
                                      String inviteSessionId, IRCRTCResultCallback callback) {
        String userId = mImSignal.getUserId();
        // The PK record names the current user and mainRoomId as the invitee. The same text is
        // stored in both rooms and sent in the answer as "pkValue".
        String pkValue = json("inviterRoomId", inviterRoomId, "inviterUserId", inviterUserId, "inviteeRoomId",
                mainRoomId, "inviteeUserId", userId, "inviteSessionId", inviteSessionId).toString();
        // "inviteContent" holds JSON text, not a nested object.
        JSONObject answer = json("inviteContent",
                json("extra", extra, "inviteeUserId", userId, "inviteeRoomId", mainRoomId).toString(),
                "pkKey", roomKey, "pkValue", pkValue);
        try {
            // Answer code 1 means accepted and 2 means refused. It is put separately because
            // json() takes only strings.
            answer.put("answerCode", agree ? 1 : 2);
        } catch (JSONException e) {
            FinLog.e(TAG, "responseJoinOtherRoom: " + e.getMessage());
        }
        // Only an acceptance writes the PK key-value, into both rooms, without waiting for either
        // result; the answer is sent right after.
        if (agree) {
            RTCStatusDate[] kv = {new RTCStatusDate(roomKey, pkValue)};
            im().setRTCRoomData(mainRoomId, kv, null);
            im().setRTCRoomData(inviterRoomId, kv, null);
        }
        send(inviterRoomId, inviterUserId, InviteAnswerMessage.OBJECT_NAME, answer.toString(), callback);
    }

    /** Ends the PK link: deletes its key-values in both rooms and tells the other room. */
    public void finishOtherRoom(String otherRoomId, String unused, String mainRoomId, String inviteSessionId,
                                String userId, String[] keys, IRCRTCResultCallback callback) {
        // Null or empty keys are skipped, and count packs the rest to the front. Example: keys
        // {"a", "", "b"} give kv {a, b, null} with count 2, so delete holds {a, b}.
        int count = 0;
        RTCStatusDate[] kv = new RTCStatusDate[keys == null ? 0 : keys.length];
        for (int i = 0; i < kv.length; i++) {
            if (!TextUtils.isEmpty(keys[i])) {
                kv[count++] = new RTCStatusDate(keys[i], null);
            }
        }
        // With no usable key nothing is deleted, but the end message below is still sent.
        if (count > 0) {
            RTCStatusDate[] delete = new RTCStatusDate[count];
            System.arraycopy(kv, 0, delete, 0, count);
            // Null values mark the keys for deletion; both rooms are written without waiting for
            // the results.
            im().setRTCRoomData(mainRoomId, delete, null);
            im().setRTCRoomData(otherRoomId, delete, null);
        }
        JSONObject info = json("inviterRoomId", mainRoomId, "inviteeRoomId", otherRoomId, "userId", userId);
        // No target user, so the whole other room hears the end.
        send(otherRoomId, null, EndInviteMessage.OBJECT_NAME,
                json("inviteSessionId", inviteSessionId, "inviteInfo", info.toString()).toString(), callback);
    }

    // ---- helpers ----

    private void putData(final String roomId, RCAttributeType type, RTCStatusDate[] kv, final MessageContent message,
                         final IRCRTCResultCallback callback) {
        // Shared completion for both kinds of store: message is sent, without its result being
        // tracked, only after a successful write, and then callback hears success.
        IRongCoreCallback.OperationCallback done = new IRongCoreCallback.OperationCallback() {
            @Override
            public void onSuccess() {
                if (message != null) {
                    im().sendRTCMessage(roomId, null, null, message, null);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                }
            }
        };
        // Any type other than ROOM writes the current user's data in the room.
        if (type == RCAttributeType.ROOM) {
            im().setRTCRoomData(roomId, kv, done);
        } else {
            im().setRTCUserData(roomId, kv, done);
        }
    }

    /** The asked keys (all for an empty list) of the app's attributes (app, named without APP_KEY) or of the inner data. */
    private static HashMap<String, String> select(Map<String, String> data, List<String> keys, boolean app) {
        HashMap<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            // Keeps one side only. Example: {"app:mic":"1","cdn_uris":"x"} gives {"mic":"1"} with
            // app true and {"cdn_uris":"x"} with app false.
            if (entry.getKey().startsWith(APP_KEY) != app) {
                continue;
            }
            String key = app ? entry.getKey().substring(APP_KEY.length()) : entry.getKey();
            // Keys are matched after the prefix is cut, so callers ask for app keys by their bare
            // names; a null or empty list means all keys.
            if (keys == null || keys.isEmpty() || keys.contains(key)) {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }

    /** Hands on a join's answer with its room data ("joinRoomData") cut to the inner data. */
    private static IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Map<String, Object>> innerRoomData(
            final IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Map<String, Object>> callback) {
        return new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Map<String, Object>>() {
            @Override
            public void onSuccess(List<RTCUser> users, Map<String, Object> extra) {
                // Replaces the raw room data in extra, in place, with its inner part; the cast
                // expects a string map under "joinRoomData".
                extra.put("joinRoomData", select((Map<String, String>) extra.get("joinRoomData"), null, false));
                callback.onSuccess(users, extra);
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                callback.onError(code);
            }
        };
    }

    private static JSONObject json(String... keyValues) {
        JSONObject json = new JSONObject();
        try {
            // Reads the arguments as pairs, ignores a trailing odd one, and turns null values into
            // "" so every key is present. Example: json("a", null, "b") gives {"a":""}.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "json: " + e.getMessage());
        }
        return json;
    }

    /** Sends the signalling message objectName with this JSON body into the room (to one user if toUserId is set). */
    private static void send(String roomId, String toUserId, String objectName, String body,
                             final IRCRTCResultCallback callback) {
        // A null body is sent as zero bytes.
        MessageContent content = content(objectName, body == null ? new byte[0] : body.getBytes(UTF_8));
        // An objectName with no matching class fails at once with a parameter error, before
        // anything is sent.
        if (content == null) {
            FinLog.e(TAG, "no signalling message named " + objectName);
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        // objectName goes alongside the content; send errors reach callback as engine codes
        // through their numeric value.
        im().sendRTCMessage(roomId, toUserId, objectName, content, new IRongCoreCallback.ISendMessageCallback() {
            @Override
            public void onSuccess(Message message) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(Message message, IRongCoreEnum.CoreErrorCode code) {
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                }
            }
        });
    }

    private static MessageContent content(String objectName, byte[] data) {
        // Builds the message class for the name from the body bytes. The resource messages here
        // keep the text and encode it back unchanged.
        if (TotalContentResources.OBJECT_NAME.equals(objectName)) {
            return new TotalContentResources(data);
        } else if (ModifyResourceMessage.OBJECT_NAME.equals(objectName)) {
            return new ModifyResourceMessage(data);
        } else if (PublishResourceMessage.OBJECT_NAME.equals(objectName)) {
            return new PublishResourceMessage(data);
        } else if (UnPublishResourceMessage.OBJECT_NAME.equals(objectName)) {
            return new UnPublishResourceMessage(data);
        } else if (InviteMessage.OBJECT_NAME.equals(objectName)) {
            return new InviteMessage(data);
        } else if (InviteAnswerMessage.OBJECT_NAME.equals(objectName)) {
            return new InviteAnswerMessage(data);
        } else if (CancelInviteMessage.OBJECT_NAME.equals(objectName)) {
            return new CancelInviteMessage(data);
        } else if (EndInviteMessage.OBJECT_NAME.equals(objectName)) {
            return new EndInviteMessage(data);
        } else if (InviteTimeoutMessage.OBJECT_NAME.equals(objectName)) {
            return new InviteTimeoutMessage(data);
        }
        // An unknown name yields null, which send turns into a parameter error.
        return null;
    }

    /**
     * Adapts an IM operation callback; with a null callback the result is simply dropped.
     */
    private static IRongCoreCallback.OperationCallback operation(final IRCRTCResultCallback callback) {
        return new IRongCoreCallback.OperationCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(code.getValue()));
                }
            }
        };
    }
}
