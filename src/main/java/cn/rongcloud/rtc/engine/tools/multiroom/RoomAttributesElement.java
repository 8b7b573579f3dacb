package cn.rongcloud.rtc.engine.tools.multiroom;

import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cross-room (PK) relations of the main room, keyed by the other room's id.
 */
public class RoomAttributesElement {
    private final BaseRoomElemet mRooms;
    private final Map<String, PKInfo> mPKInfos = new ConcurrentHashMap<>();

    public RoomAttributesElement(BaseRoomElemet rooms) {
        mRooms = rooms;
    }

    /**
     * Keyed by whichever side is not the main room, so the main room id must be current when a
     * relation is stored.
     */
    public void put(PKInfo info) {
        mPKInfos.put(otherRoomId(info), info);
    }

    public PKInfo get(String otherRoomId) {
        return otherRoomId == null ? null : mPKInfos.get(otherRoomId);
    }

    // The key is either the other room's id or the relation's multi-room key.
    public void remove(String key) {
        // Scans every entry because a multi-room key is not a map key; every match is removed.
        Iterator<Map.Entry<String, PKInfo>> iterator = mPKInfos.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PKInfo> entry = iterator.next();
            if (TextUtils.equals(entry.getKey(), key) || TextUtils.equals(entry.getValue().getMultiRoomKey(), key)) {
                iterator.remove();
            }
        }
    }

    /**
     * The rooms the live mix is also pushed to, as a JSON array of {"roomId","userId"}, leaving
     * out ignoredRoomId; "" when there are none.
     */
    public String getAutoMixJSONInfo(String ignoredRoomId) {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, PKInfo> entry : mPKInfos.entrySet()) {
                if (TextUtils.equals(entry.getKey(), ignoredRoomId)) {
                    continue;
                }
                PKInfo info = entry.getValue();
                // userId is the other room's user. With main room B, inviter A/u1 and invitee
                // B/u2, the entry is {"roomId":"A","userId":"u1"}.
                boolean inviter = TextUtils.equals(info.getInviterRoomId(), entry.getKey());
                JSONObject obj = new JSONObject();
                obj.put("roomId", entry.getKey());
                obj.put("userId", inviter ? info.getInviterUserId() : info.getInviteeUserId());
                array.put(obj);
            }
        } catch (JSONException e) {
            // Any JSON error gives "", the same as having no rooms.
            return "";
        }
        return array.length() == 0 ? "" : array.toString();
    }

    public void clear() {
        mPKInfos.clear();
    }

    private String otherRoomId(PKInfo info) {
        // With no main room the id is "", so the inviter's room id is used as the key.
        return TextUtils.equals(info.getInviterRoomId(), mRooms.getMainRoomId())
                ? info.getInviteeRoomId() : info.getInviterRoomId();
    }
}
