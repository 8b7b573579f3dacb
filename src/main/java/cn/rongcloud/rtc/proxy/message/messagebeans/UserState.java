package cn.rongcloud.rtc.proxy.message.messagebeans;

import android.text.TextUtils;

import cn.rongcloud.rtc.base.RCRTCLiveRole;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's join, leave or offline event in a room: {"userId", "state" (JOIN/LEFT/OFFLINE),
 * "liveRole" (set on a role switch), "sourceRoomId" (set when a user of another room joins ours)}.
 */
public class UserState {
    public enum State {
        JOIN,
        LEFT,
        OFFLINE
    }

    private final String mUserId;
    private final State mState;
    private final RCRTCLiveRole mLiveRole;
    private final String mSourceRoomId;

    public UserState(JSONObject json) throws JSONException {
        // A missing userId throws, so the message parser skips this entry.
        mUserId = json.getString("userId");
        try {
            // Exact, case-sensitive names only ("JOIN", "LEFT", "OFFLINE"). Any other value is
            // rethrown as JSONException so the entry is skipped.
            mState = State.valueOf(json.getString("state"));
            String role = json.optString("liveRole");
            // Absent or empty means no role switch (null). An unknown role name is an error, like
            // an unknown state.
            mLiveRole = TextUtils.isEmpty(role) ? null : RCRTCLiveRole.valueOf(role);
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
        // "" when absent, never null.
        mSourceRoomId = json.optString("sourceRoomId");
    }

    public String getUserId() {
        return mUserId;
    }

    public State getState() {
        return mState;
    }

    public RCRTCLiveRole getLiveRole() {
        return mLiveRole;
    }

    public String getSourceRoomId() {
        return mSourceRoomId;
    }
}
