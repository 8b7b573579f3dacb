/*
 * Turns a kick signalling message into one KickMessageUserInfo per entry of the body's "users"
 * array. Only each entry's "type" is kept, and JsonMessage keeps the raw text for encode.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.KickMessageUserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The server removed the local user from a room: {"users":[{"userId", "type"}]}.
 */
public class KickMessage extends JsonMessage {
    public static final String OBJECT_NAME = "RCRTC:kick";

    private final ArrayList<KickMessageUserInfo> mUsers = new ArrayList<>();

    public KickMessage(byte[] data) {
        super(data);
        try {
            JSONArray users = body().getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                // optInt reads a missing or non-numeric type as 0, so such an entry is still
                // counted.
                mUsers.add(new KickMessageUserInfo(users.getJSONObject(i).optInt("type")));
            }
        } catch (JSONException e) {
            // A missing or non-array "users", or any entry that is not an object, lands here and
            // empties the whole list, so one bad entry drops them all.
            mUsers.clear();
        }
    }

    public ArrayList<KickMessageUserInfo> getUserInfoArrayList() {
        return mUsers;
    }
}
