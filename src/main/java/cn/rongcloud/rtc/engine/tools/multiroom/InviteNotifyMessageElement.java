/*
 * Keeps the latest received invitation per inviter; a newer invitation from the same inviter
 * replaces the stored one.
 */
package cn.rongcloud.rtc.engine.tools.multiroom;

import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.message.InviteMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The received cross-room invitations, keyed by inviter user id.
 */
public class InviteNotifyMessageElement {
    private final Map<String, InviteMessage> mInvites = new ConcurrentHashMap<>();

    public void put(String inviterUserId, InviteMessage message) {
        mInvites.put(inviterUserId, message);
    }

    public InviteMessage get(String inviterUserId) {
        return inviterUserId == null ? null : mInvites.get(inviterUserId);
    }

    public InviteMessage remove(String inviterUserId) {
        return inviterUserId == null ? null : mInvites.remove(inviterUserId);
    }

    // Removes the invitation only if it is still the one of this session.
    public InviteMessage remove(String inviterUserId, String inviteSessionId) {
        InviteMessage message = get(inviterUserId);
        // For example, with stored session "s1", remove(inviter, "s1") returns and drops it, while
        // remove(inviter, "s2") returns null and keeps it. TextUtils.equals treats two null ids as
        // a match.
        if (message != null && TextUtils.equals(message.getInviteSessionId(), inviteSessionId)) {
            return remove(inviterUserId);
        }
        return null;
    }

    public void clear() {
        mInvites.clear();
    }
}
