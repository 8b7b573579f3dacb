/*
 * Keeps one pending outgoing invitation per invitee, with the session id and start time recorded
 * for it. A new invitation to the same invitee replaces the older one.
 */
package cn.rongcloud.rtc.engine.tools.multiroom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pending outgoing cross-room invitations, keyed by invitee user id.
 */
public class InviteMessageElement {
    /**
     * A concurrent map, so a null id must not be put; get and remove answer null for a null id
     * instead of throwing.
     */
    private final Map<String, InviteTimeoutStatistics> mInvites = new ConcurrentHashMap<>();

    public void put(String inviteeUserId, InviteTimeoutStatistics statistics) {
        mInvites.put(inviteeUserId, statistics);
    }

    public InviteTimeoutStatistics get(String inviteeUserId) {
        return inviteeUserId == null ? null : mInvites.get(inviteeUserId);
    }

    public InviteTimeoutStatistics remove(String inviteeUserId) {
        return inviteeUserId == null ? null : mInvites.remove(inviteeUserId);
    }

    public void clear() {
        mInvites.clear();
    }

    /**
     * Both values are fixed at construction and only read back.
     */
    public static class InviteTimeoutStatistics {
        private final String mInviteSessionId;
        private final long mStartInviteTime;

        public InviteTimeoutStatistics(String inviteSessionId, long startInviteTime) {
            mInviteSessionId = inviteSessionId;
            mStartInviteTime = startInviteTime;
        }

        public String getInviteSessionId() {
            return mInviteSessionId;
        }

        public long getStartInviteTime() {
            return mStartInviteTime;
        }
    }
}
