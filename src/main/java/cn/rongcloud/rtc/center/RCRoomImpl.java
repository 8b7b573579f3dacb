package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCConnectionState;
import cn.rongcloud.rtc.base.RCRTCJoinType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.CDNResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.RTCUser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The joined main room: the local user, the remote users by id, the virtual live user that owns
 * the live and CDN streams, the CDN info, the ids of linked other rooms and the app's listener.
 * Id, type and session ids survive release.
 */
public class RCRoomImpl implements RCRTCRoom {
    private static final String TAG = "RCRoomImpl";
    /** How often the room and its other rooms are pinged on the IM server; four failures in a row drop a room. */
    public static long PING_INTERVAL = 10 * 1000;
    private final String mRoomId;
    private final RCRTCRoomConfig mRoomConfig;
    private final RCRTCRoomType mRoomType;
    private final String mSessionId;
    /**
     * New for every room instance, unlike the server's session id.
     */
    private final String mClientSessionId = UUID.randomUUID().toString();
    private final RCLocalUserImpl mLocalUser;
    /**
     * Guarded by this. Insertion-ordered, so member lists keep join order.
     */
    private final Map<String, RCRTCRemoteUser> mRemoteUsers = new LinkedHashMap<>();
    private volatile RCRTCRemoteUser mVirtualLiveUser;
    /**
     * Keyed by room id: this room's info is under mRoomId, and linked other rooms' info under
     * their own ids. Guarded by this.
     */
    private final Map<String, CDNResourceInfo> mCDNInfos = new HashMap<>();
    /**
     * The rooms pinged besides this one. Cleared with the remote users, which stops their pings.
     */
    private final Set<String> mOtherRoomIds = new HashSet<>();
    private final AtomicReference<IRCRTCRoomEventsListener> mListener = new AtomicReference<>();
    private final IRCRTCRoomEventsListener mEventsListener;
    private final PingManager mPingManager = new PingManager();

    /** config may be null (a meeting room); remoteUsers are the members the join returned. */
    public RCRoomImpl(String roomId, RCRTCRoomConfig config, String sessionId, RCLocalUserImpl localUser,
                      Map<String, RCRTCRemoteUser> remoteUsers, Handler callbackHandler) {
        mRoomId = roomId;
        mRoomConfig = config;
        // A null config means a meeting room.
        mRoomType = config == null ? RCRTCRoomType.MEETING : config.getRoomType();
        mSessionId = sessionId;
        mLocalUser = localUser;
        if (remoteUsers != null) {
            mRemoteUsers.putAll(remoteUsers);
        }
        mEventsListener = postingListener(IRCRTCRoomEventsListener.class, callbackHandler, mListener);
    }

    /**
     * A listener of the given interface that posts every call to the handler (runs it directly
     * without one) and passes it to the listener held in target, if any.
     */
    static <T> T postingListener(Class<T> type, final Handler handler, final AtomicReference<T> target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                // equals, hashCode and toString are answered by the handler itself and never reach
                // the app's listener.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                // The listener is taken when the event is raised, not when it is delivered. An
                // event raised before unregistering is still delivered afterwards. Returning null
                // means only void or object-returning methods can be proxied; a primitive return
                // type would throw.
                final T listener = target.get();
                if (listener == null) {
                    return null;
                }
                Runnable call = new Runnable() {
                    @Override
                    public void run() {
                        // Exceptions from the app's listener, wrapped by reflection, are logged
                        // and swallowed, so one failing callback does not break the handler
                        // thread.
                        try {
                            method.invoke(listener, args);
                        } catch (Exception e) {
                            FinLog.e(TAG, method.getName() + " failed: " + e);
                        }
                    }
                };
                // Without a handler, the call runs synchronously on the caller's thread.
                if (handler == null) {
                    call.run();
                } else {
                    handler.post(call);
                }
                return null;
            }
        }));
    }

    @Override
    public String getRoomId() {
        return mRoomId;
    }

    public RCRTCRoomType getRoomType() {
        return mRoomType;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getClientSessionId() {
        return mClientSessionId;
    }

    public RCRTCRoomConfig getRoomConfig() {
        return mRoomConfig;
    }

    public RCLocalUserImpl getLocalUser() {
        return mLocalUser;
    }

    @Override
    public synchronized RCRTCRemoteUser getRemoteUser(String userId) {
        return userId == null ? null : mRemoteUsers.get(userId);
    }

    @Override
    public synchronized List<RCRTCRemoteUser> getRemoteUsers() {
        return new ArrayList<>(mRemoteUsers.values());
    }

    public synchronized void addRemoteUser(RCRTCRemoteUser user) {
        mRemoteUsers.put(user.getUserId(), user);
    }

    public synchronized void removeRemoteUser(String userId) {
        mRemoteUsers.remove(userId);
    }

    public RCRTCRemoteUser getVirtualLiveUser() {
        return mVirtualLiveUser;
    }

    public void setVirtualLiveUser(RCRTCRemoteUser user) {
        mVirtualLiveUser = user;
    }

    /** The streams of the virtual live user (live mix and CDN), or null without one. */
    public List<RCRTCInputStream> getLiveStreams() {
        RCRTCRemoteUser user = mVirtualLiveUser;
        return user == null ? null : user.getStreams();
    }

    @Override
    public RCRTCCDNInputStream getCDNStream() {
        List<RCRTCInputStream> streams = getLiveStreams();
        if (streams != null) {
            for (RCRTCInputStream stream : streams) {
                if (stream instanceof RCRTCCDNInputStream) {
                    return (RCRTCCDNInputStream) stream;
                }
            }
        }
        return null;
    }

    public synchronized CDNResourceInfo getCDNResourceInfo() {
        // Only this room's own entry; other rooms' infos are not returned here.
        return mCDNInfos.get(mRoomId);
    }

    public synchronized void setCDNResourceInfo(CDNResourceInfo info) {
        mCDNInfos.put(mRoomId, info);
    }

    /** roomId may be a linked other room's id; its CDN info is kept here under that id. */
    public synchronized void updateCDNResourceInfo(String roomId, String cdnJson) {
        mCDNInfos.put(roomId, new CDNResourceInfo(cdnJson));
    }

    public synchronized void addOtherRoomId(String roomId) {
        mOtherRoomIds.add(roomId);
    }

    public synchronized void removeOtherRoomId(String roomId) {
        mOtherRoomIds.remove(roomId);
    }

    @Override
    public void registerRoomListener(IRCRTCRoomEventsListener listener) {
        mListener.set(listener);
    }

    @Override
    public void unregisterRoomListener() {
        mListener.set(null);
    }

    /** Never null: it posts to the callback thread and drops the event when no listener is registered. */
    public IRCRTCRoomEventsListener getEventsListener() {
        return mEventsListener;
    }

    /** A fresh list of the subscribed remote and live streams; the CDN stream is played outside WebRTC. */
    public List<IStreamResource> getAllSubscribedStreams() {
        List<RCRTCInputStream> all = new ArrayList<>();
        for (RCRTCRemoteUser user : getRemoteUsers()) {
            all.addAll(user.getStreams());
        }
        List<RCRTCInputStream> live = getLiveStreams();
        if (live != null) {
            all.addAll(live);
        }
        List<IStreamResource> result = new ArrayList<>();
        for (RCRTCInputStream stream : all) {
            // Every non-CDN stream must be an RCInputStreamImpl, or this cast throws.
            if (!(stream instanceof RCRTCCDNInputStream)
                    && ((RCInputStreamImpl) stream).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                result.add(stream);
            }
        }
        return result;
    }

    public PingManager getPingManager() {
        return mPingManager;
    }

    /** Leaving: remote and live streams are released and the listener is dropped. */
    public void release() {
        releaseRemoteUsers();
        // Read and cleared first, so getLiveStreams returns null while the old streams are
        // released.
        RCRTCRemoteUser liveUser = mVirtualLiveUser;
        mVirtualLiveUser = null;
        if (liveUser != null) {
            releaseStreams(liveUser.getStreams());
        }
        synchronized (this) {
            mCDNInfos.clear();
        }
        // Cleared after the streams are released, so events raised during release still reach the
        // app.
        mListener.set(null);
        mPingManager.stop();
    }

    /** Becoming audience: the broadcaster connection is gone with its remote streams; the listener stays. */
    public void switchToAudienceRelease() {
        // The listener, the virtual live user and the CDN infos stay. Other room ids are cleared,
        // which ends their pings.
        releaseRemoteUsers();
    }

    private void releaseRemoteUsers() {
        List<RCRTCRemoteUser> users;
        synchronized (this) {
            users = new ArrayList<>(mRemoteUsers.values());
            mRemoteUsers.clear();
            mOtherRoomIds.clear();
        }
        for (RCRTCRemoteUser user : users) {
            releaseStreams(user.getStreams());
        }
    }

    /**
     * Every stream must be an RCStreamImpl, or this cast throws.
     */
    private static void releaseStreams(List<RCRTCInputStream> streams) {
        for (RCRTCInputStream stream : streams) {
            ((RCStreamImpl) stream).release();
        }
    }

    /**
     * The keep-alive of the room and of the other rooms joined from it while the engine is in the room, and the
     * rejoin and reconciliation of the member list after a connection loss.
     */
    public class PingManager {
        /**
         * Consecutive failures per room id. Concurrent, because ping callbacks arrive on signal
         * threads.
         */
        private final Map<String, Integer> mPingFailures = new ConcurrentHashMap<>();
        private Timer mPingTimer;

        public synchronized void start() {
            // A daemon timer, so it does not keep the process alive. The first ping comes one
            // interval after start.
            mPingTimer = new Timer("RTCPing", true);
            mPingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer keeps running outside a room; it just skips the ping.
                    if (RTCEngineImpl.getInstance().isInRoom()) {
                        ping();
                    }
                }
            }, PING_INTERVAL, PING_INTERVAL);
        }

        synchronized void stop() {
            if (mPingTimer != null) {
                mPingTimer.cancel();
                mPingTimer = null;
            }
        }

        private void ping() {
            List<String> roomIds;
            synchronized (RCRoomImpl.this) {
                roomIds = new ArrayList<>(mOtherRoomIds);
            }
            // The main room is pinged first.
            roomIds.add(0, mRoomId);
            for (final String roomId : roomIds) {
                SignalManager.getInstance().rtcPing(roomId, new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        // Any success resets the count, so only failures in a row count.
                        mPingFailures.remove(roomId);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        onPingFailed(roomId, errorCode);
                    }
                });
            }
        }

        /** The fourth failure in a row takes the room down (9001), or drops the other room (2078). */
        private void onPingFailed(String roomId, RTCErrorCode errorCode) {
            Integer failures = mPingFailures.get(roomId);
            // Counts 1, 2 and 3 are stored; the fourth failure acts.
            failures = failures == null ? 1 : failures + 1;
            FinLog.e(TAG, "ping " + roomId + " failed " + failures + " times: " + errorCode);
            if (failures < 4) {
                mPingFailures.put(roomId, failures);
                return;
            }
            // Removed before acting, so a room pinged again starts from zero.
            mPingFailures.remove(roomId);
            if (roomId.equals(mRoomId)) {
                ReportUtil.libError(ReportUtil.TAG.PINGFAILED4TIMESLEAVEROOM, "roomId|code", roomId, errorCode.getValue());
                RTCEngineImpl.getInstance().sendMessage(9001, new Object[0]);
            } else {
                ReportUtil.libError(ReportUtil.TAG.PINGFAILED4TIMESLEAVEOTHERROOM, "roomId|otherRoomId|code",
                        mRoomId, roomId, errorCode.getValue());
                RTCEngineImpl.getInstance().sendMessage(2078, roomId, errorCode.getValue());
            }
        }

        /**
         * Joins the room again with the config's user data and join type: the members and room data go to 8102
         * (then diffUsers) and the room is CONNECTED again (8104); a failed rejoin takes the room down (9001).
         */
        public void reJoinRoom(RCRTCRoomType roomType, Map<String, String> localUserDatas, RCRTCJoinType joinType) {
            FinLog.i(TAG, "reJoinRoom type=" + roomType + " joinType=" + joinType);
            SignalManager.getInstance().joinRoom(mRoomId, null, localUserDatas, joinType,
                    new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Map<String, Object>>() {
                        @Override
                        public void onSuccess(List<RTCUser> users, Map<String, Object> extra) {
                            // The members go out before the CONNECTED state, in this order.
                            RTCEngineImpl.getInstance().sendMessage(8102, users, extra);
                            RTCEngineImpl.getInstance().sendMessage(8104, RCRTCConnectionState.CONNECTED);
                        }

                        @Override
                        public void onError(IRongCoreEnum.CoreErrorCode code) {
                            FinLog.e(TAG, "reJoinRoom failed: " + code);
                            RTCEngineImpl.getInstance().sendMessage(9001, new Object[0]);
                        }
                    });
        }

        /** Adds the members the server has and the room lacks, removes those it no longer has. */
        public void diffUsers(RCRoomImpl room, List<RTCUser> serverUsers) {
            // A null list changes nothing. An empty list removes every remote user.
            if (serverUsers == null) {
                return;
            }
            // The local user is never treated as a remote member. Without a local user, only null
            // ids are skipped.
            String localUserId = room.getLocalUser() == null ? null : room.getLocalUser().getUserId();
            IRCRTCRoomEventsListener listener = room.getEventsListener();
            Set<String> present = new HashSet<>();
            for (RTCUser rtcUser : serverUsers) {
                String userId = rtcUser.getUid();
                if (userId == null || userId.equals(localUserId)) {
                    continue;
                }
                present.add(userId);
                // Members already present are left as they are; their streams are not refreshed
                // from the server data.
                if (room.getRemoteUser(userId) == null) {
                    Map<String, String> data = rtcUser.getData();
                    RCRemoteUserImpl user = RCRemoteUserImpl.parseRemoteUsers(userId, data == null ? null : data.get("uris"));
                    room.addRemoteUser(user);
                    // The app hears of the join before the streams, and of the streams only if
                    // there are any.
                    listener.onUserJoined(user);
                    if (!user.getStreams().isEmpty()) {
                        listener.onRemoteUserPublishResource(user, user.getStreams());
                    }
                }
            }
            // getRemoteUsers returns a copy, so removing during this loop is allowed.
            for (RCRTCRemoteUser user : room.getRemoteUsers()) {
                if (!present.contains(user.getUserId())) {
                    room.removeRemoteUser(user.getUserId());
                    // Streams are released before the app is told the user left.
                    releaseStreams(user.getStreams());
                    listener.onUserLeft(user);
                }
            }
        }
    }
}
