/*
 * Turns a room state message into one UserState per entry of the body's "users" array, in array
 * order. getUserStates returns the list itself, not a copy.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Users joining, leaving or going offline in a room: {"users":[user state...]}.
 */
public class RoomUserStateMessage extends JsonMessage {
    public static final String OBJECT_NAME = "RCRTC:state";

    private final List<UserState> mUserStates = new ArrayList<>();

    public RoomUserStateMessage(byte[] data) {
        super(data);
        try {
            JSONArray users = body().getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                // Unlike KickMessage, a bad entry is dropped on its own: a non-object entry, a
                // missing userId, or an unknown state or liveRole.
                try {
                    mUserStates.add(new UserState(users.getJSONObject(i)));
                } catch (JSONException e) {
                    // skip a bad entry
                }
            }
        } catch (JSONException e) {
            // Reached only when "users" is missing or not an array, which happens before any entry
            // is added.
            mUserStates.clear();
        }
    }

    public List<UserState> getUserStates() {
        return mUserStates;
    }
}
