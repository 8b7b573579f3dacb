package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.KickMessageUserInfo;

import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server removed the local user from a room: {"users":[{"userId", "type"}]}.
 */
public class KickMessage extends MessageContent {
    public static final String OBJECT_NAME = "RCRTC:kick";

    private final String mJson;
    private final ArrayList<KickMessageUserInfo> mUsers = new ArrayList<>();

    public KickMessage(byte[] data) {
        mJson = new String(data, TotalContentResources.UTF_8);
        try {
            JSONArray users = new JSONObject(mJson).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                mUsers.add(new KickMessageUserInfo(users.getJSONObject(i).optInt("type")));
            }
        } catch (JSONException e) {
            mUsers.clear();
        }
    }

    public ArrayList<KickMessageUserInfo> getUserInfoArrayList() {
        return mUsers;
    }

    @Override
    public byte[] encode() {
        return mJson.getBytes(TotalContentResources.UTF_8);
    }
}
