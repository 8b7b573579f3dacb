package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;

import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Users joining, leaving or going offline in a room: {"users":[user state...]}.
 */
public class RoomUserStateMessage extends MessageContent {
    public static final String OBJECT_NAME = "RCRTC:state";

    private final String mJson;
    private final List<UserState> mUserStates = new ArrayList<>();

    public RoomUserStateMessage(byte[] data) {
        mJson = new String(data, TotalContentResources.UTF_8);
        try {
            JSONArray users = new JSONObject(mJson).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                try {
                    mUserStates.add(new UserState(users.getJSONObject(i)));
                } catch (JSONException e) {
                    // skip a bad entry
                }
            }
        } catch (JSONException e) {
            mUserStates.clear();
        }
    }

    public List<UserState> getUserStates() {
        return mUserStates;
    }

    @Override
    public byte[] encode() {
        return mJson.getBytes(TotalContentResources.UTF_8);
    }
}
