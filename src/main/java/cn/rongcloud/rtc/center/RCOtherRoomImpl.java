package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCOtherRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A room joined beside the main room: its remote users by id and the app's listener, whose events
 * are posted to the callback thread.
 */
public class RCOtherRoomImpl implements RCRTCOtherRoom {
    private final String mRoomId;
    /**
     * Insertion-ordered, so getRemoteUsers lists members in join order. Guarded by this.
     */
    private final Map<String, RCRTCRemoteUser> mRemoteUsers = new LinkedHashMap<>();
    /**
     * The posting listener reads this on each event, so register and unregister take effect
     * without rebuilding it.
     */
    private final AtomicReference<IRCRTCOtherRoomEventsListener> mListener = new AtomicReference<>();
    private final IRCRTCOtherRoomEventsListener mEventsListener;

    /** roomType and sessionId come with the join result; the room does not keep them. */
    public RCOtherRoomImpl(String roomId, RCRTCRoomType roomType, Map<String, RCRTCRemoteUser> remoteUsers,
                           String sessionId, Handler callbackHandler) {
        mRoomId = roomId;
        if (remoteUsers != null) {
            // Copied, so later changes to the caller's map do not reach the room.
            mRemoteUsers.putAll(remoteUsers);
        }
        // Built once. Events are dropped while no listener is registered, not queued.
        mEventsListener = RCRoomImpl.postingListener(IRCRTCOtherRoomEventsListener.class, callbackHandler, mListener);
    }

    @Override
    public String getRoomId() {
        return mRoomId;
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
        // A user with the same id replaces the previous one; the replaced user's streams are not
        // released here.
        mRemoteUsers.put(user.getUserId(), user);
    }

    public synchronized void removeRemoteUser(String userId) {
        mRemoteUsers.remove(userId);
    }

    @Override
    public void registerOtherRoomEventsListener(IRCRTCOtherRoomEventsListener listener) {
        mListener.set(listener);
    }

    @Override
    public void unregisterOtherRoomEventsListener() {
        mListener.set(null);
    }

    /** Never null: it posts to the callback thread and drops the event when no listener is registered. */
    public IRCRTCOtherRoomEventsListener getRCRoomListener() {
        return mEventsListener;
    }

    /** Leaving: the remote streams are released and the listener is dropped. */
    public void release() {
        List<RCRTCRemoteUser> users;
        // Copied and cleared under the lock, then released outside it, so stream release never
        // runs with the room locked.
        synchronized (this) {
            users = new ArrayList<>(mRemoteUsers.values());
            mRemoteUsers.clear();
        }
        for (RCRTCRemoteUser user : users) {
            for (RCRTCInputStream stream : user.getStreams()) {
                ((RCStreamImpl) stream).release();
            }
        }
        // Cleared after the streams are released. Events captured before this point still reach
        // the old listener when they are delivered.
        mListener.set(null);
    }
}
