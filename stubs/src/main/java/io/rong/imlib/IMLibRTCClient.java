// Stand-in for the IM client library's RTC part: the RTC rooms of the in-memory IM server (members, per-user and
// per-room key-values, RTC tokens, message delivery) and the navigation info that points at the media server.
package io.rong.imlib;

import android.text.TextUtils;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import io.rong.imlib.IRongCoreEnum.CoreErrorCode;
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;
import io.rong.imlib.model.RTCUser;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls change the server at once and answer on the IM dispatch thread. A key-value whose value is null is deleted.
 * The static "...As" methods play another member for tests (synchronous). Every new join and every leave of a room
 * is announced to its other members with an RCRTC:state message.
 */
public class IMLibRTCClient {
    /**
     * All rooms, members, key-values and inboxes live in this object's maps in this process,
     * unlike the real client, which gets them from the IM server; they are lost when the process
     * ends.
     */
    private static final IMLibRTCClient sInstance = new IMLibRTCClient();
    private static volatile String sMediaServer = "http://127.0.0.1:8080";
    // room id -> member id -> that member's key-values; room id -> the room's key-values
    private final Map<String, Map<String, Map<String, String>>> mMembers = new HashMap<>();
    private final Map<String, Map<String, String>> mRoomData = new HashMap<>();
    private final Map<String, List<Message>> mInboxes = new HashMap<>();
    private int mTokenSeq;

    public static IMLibRTCClient getInstance() {
        return sInstance;
    }

    /** The media server the navigation info names, e.g. "http://127.0.0.1:PORT". */
    public static void setMediaServer(String url) {
        sMediaServer = url;
    }

    /** The RTC part of the navigation info; null before the first connect. */
    public String getVoIPInfo() {
        if (RongCoreClient.getInstance().mUserId == null) {
            return null;
        }
        // A fixed string built here with the set media server, where the real client gets this
        // part from the navigation info the server sends.
        return "{\"callEngine\":[{\"engineType\":4,\"mediaServer\":\"" + sMediaServer + "\",\"maxStreamCount\":30}]}";
    }

    /**
     * Joins the current user (again, after a lost link) with userData (may be null) as its key-values in the room;
     * extra holds "joinRoomSessionId" (String) and "joinRoomData" (HashMap of the room key-values). joinType says
     * what happens to the user's other device in the room (0 kick it, 1 refuse this join): this server has one
     * device per user, so there is none to act on. liveRole names the role a live-room member switches to by this
     * join (null for a plain join).
     */
    public void joinRTCRoom(String roomId, int joinType, String liveRole, Map<String, String> userData,
                            IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Map<String, Object>> callback) {
        CoreErrorCode error = check(roomId);
        List<RTCUser> users = null;
        Map<String, Object> extra = new HashMap<>();
        if (error == null) {
            synchronized (this) {
                boolean isNew = !isMember(currentUser(), roomId);
                Map<String, String> data = join(currentUser(), roomId);
                if (userData != null) {
                    data.putAll(userData);
                }
                if (isNew) {
                    announce(currentUser(), roomId, liveRole, data);
                }
                extra.put("joinRoomSessionId", UUID.randomUUID().toString());
                extra.put("joinRoomData", new HashMap<>(roomData(roomId)));
                users = users(roomId);
            }
        }
        answer(callback, users, extra, error);
    }

    /** Always succeeds; the room and its key-values go when its last member leaves. */
    public synchronized void leaveRTCRoom(String roomId, IRongCoreCallback.OperationCallback callback) {
        leave(currentUser(), roomId);
        done(callback, null);
    }

    /** Answers the current user's ping in a room: an error when the link is down or the user is no member of it. */
    public void rtcPing(String roomId, IRongCoreCallback.OperationCallback callback) {
        CoreErrorCode error = check(roomId);
        synchronized (this) {
            if (error == null && !isMember(currentUser(), roomId)) {
                error = CoreErrorCode.NOT_IN_RTC_ROOM;
            }
        }
        done(callback, error);
    }

    /** All members of the room with their key-values (the extra is an empty array). */
    public void getRTCUserData(String roomId, IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]> callback) {
        CoreErrorCode error = checkUserData(roomId);
        List<RTCUser> users = null;
        if (error == null) {
            synchronized (this) {
                users = users(roomId);
            }
        }
        answer(callback, users, new Object[0], error);
    }

    /** Sets the current user's key-values in a room it has joined; roomId "" holds its global ones, needing no room. */
    public void setRTCUserData(String roomId, RTCStatusDate[] kv, IRongCoreCallback.OperationCallback callback) {
        CoreErrorCode error = checkUserData(roomId);
        if (error == null) {
            synchronized (this) {
                if ("".equals(roomId)) {
                    join(currentUser(), "");
                }
                Map<String, Map<String, String>> members = mMembers.get(roomId);
                if (members != null && members.containsKey(currentUser())) {
                    apply(members.get(currentUser()), kv);
                } else {
                    error = CoreErrorCode.NOT_IN_RTC_ROOM;
                }
            }
        }
        done(callback, error);
    }

    public void setRTCRoomData(String roomId, RTCStatusDate[] kv, IRongCoreCallback.OperationCallback callback) {
        CoreErrorCode error = check(roomId);
        if (error == null) {
            setRoomData(roomId, kv);
        }
        done(callback, error);
    }

    public void getRTCRoomData(String roomId, IRongCoreCallback.ResultCallback<Map<String, String>> callback) {
        CoreErrorCode error = check(roomId);
        Map<String, String> data = new HashMap<>();
        if (error == null) {
            synchronized (this) {
                data.putAll(roomData(roomId));
            }
        }
        result(callback, data, error);
    }

    /** A fresh RTC token of the current user for the room (needs a connection only). */
    public void getRTCToken(String roomId, IRongCoreCallback.ResultCallback<String> callback) {
        CoreErrorCode error = check(roomId);
        String token;
        synchronized (this) {
            // A string built from the user, the room and a counter, not a token fetched from the
            // server as the real client does.
            token = "rtc-" + currentUser() + "-" + roomId + "-" + (++mTokenSeq);
        }
        result(callback, token, error);
    }

    /** Sends into the room, to every other member or only to toUserId; objectName null means the content's class name. */
    public void sendRTCMessage(String roomId, String toUserId, String objectName, MessageContent content,
                               final IRongCoreCallback.ISendMessageCallback callback) {
        final CoreErrorCode error = check(roomId);
        final Message message = new Message(currentUser(), roomId, objectName, content);
        if (error == null) {
            deliver(message, toUserId);
        }
        RongCoreClient.post(() -> {
            if (callback != null) {
                if (error == null) {
                    callback.onSuccess(message);
                } else {
                    callback.onError(message, error);
                }
            }
        });
    }

    /** Test side: userId joins the room (if not in it yet) and sets these key-values. */
    public static void joinRTCRoomAs(String userId, String roomId, RTCStatusDate... kv) {
        synchronized (sInstance) {
            boolean isNew = !sInstance.isMember(userId, roomId);
            Map<String, String> data = sInstance.join(userId, roomId);
            sInstance.apply(data, kv);
            if (isNew) {
                sInstance.announce(userId, roomId, null, data);
            }
        }
    }

    /** Test side: userId leaves the room. */
    public static void leaveRTCRoomAs(String userId, String roomId) {
        synchronized (sInstance) {
            sInstance.leave(userId, roomId);
        }
    }

    /** Server side (the media server's live mix) and test side: sets the room's key-values. */
    public static void setRTCRoomDataAs(String roomId, RTCStatusDate... kv) {
        sInstance.setRoomData(roomId, kv);
    }

    // The extension modules are told of the change.
    private void setRoomData(String roomId, RTCStatusDate[] kv) {
        synchronized (this) {
            apply(roomData(roomId), kv);
        }
        IMLibExtensionModuleManager.getInstance().onRTCRoomDataChanged(roomId);
    }

    /** Test side: userId sends this content to the room. */
    public static void sendRTCMessageAs(String userId, String roomId, MessageContent content) {
        sInstance.deliver(new Message(userId, roomId, null, content), null);
    }

    /** Test side: hands a message that reached toUserId's inbox to toUserId alone. */
    public static void redeliver(Message message, String toUserId) {
        sInstance.deliver(message, toUserId);
    }

    /** Test side: takes the messages that reached userId while another user was logged in. */
    public static List<Message> takeMessagesOf(String userId) {
        synchronized (sInstance) {
            List<Message> messages = sInstance.mInboxes.remove(userId);
            return messages == null ? new ArrayList<Message>() : messages;
        }
    }

    // Every receiving member (all but the sender, or toUserId alone) gets it: the current user at once, the
    // others, who live in no process here, in their inbox.
    private synchronized void deliver(Message message, String toUserId) {
        // Other members' messages wait in inboxes in this process until a test takes them; the
        // real client hands messages to the IM server instead.
        RongCoreClient client = RongCoreClient.getInstance();
        Map<String, Map<String, String>> members = mMembers.get(message.getTargetId());
        for (String member : members == null ? new ArrayList<String>() : members.keySet()) {
            if (toUserId == null ? member.equals(message.getSenderUserId()) : !toUserId.equals(member)) {
                continue;
            }
            if (!member.equals(client.mUserId)) {
                List<Message> inbox = mInboxes.get(member);
                if (inbox == null) {
                    inbox = new ArrayList<>();
                    mInboxes.put(member, inbox);
                }
                inbox.add(message);
            } else if (client.mStatus == ConnectionStatus.CONNECTED) {
                IMLibExtensionModuleManager.getInstance().onReceivedMessage(message);
            }
        }
    }

    private Map<String, String> join(String userId, String roomId) {
        Map<String, Map<String, String>> members = mMembers.get(roomId);
        if (members == null) {
            members = new LinkedHashMap<>();
            mMembers.put(roomId, members);
        }
        Map<String, String> data = members.get(userId);
        if (data == null) {
            data = new HashMap<>();
            members.put(userId, data);
        }
        return data;
    }

    private boolean isMember(String userId, String roomId) {
        Map<String, Map<String, String>> members = mMembers.get(roomId);
        return members != null && members.containsKey(userId);
    }

    private void leave(String userId, String roomId) {
        Map<String, Map<String, String>> members = mMembers.get(roomId);
        if (members != null && members.remove(userId) != null) {
            announce(userId, roomId, null, null);
            if (members.isEmpty()) {
                mMembers.remove(roomId);
                mRoomData.remove(roomId);
            }
        }
    }

    // The state message of userId's join (data: its key-values, whose "extra" names the room a member of another
    // room comes from) or leave (data null); liveRole is set when the join is a role switch.
    private void announce(String userId, String roomId, String liveRole, Map<String, String> data) {
        JSONObject user = new JSONObject();
        String extra = data == null ? null : data.get("extra");
        try {
            user.put("userId", userId).put("state", data == null ? "LEFT" : "JOIN").putOpt("liveRole", liveRole);
            user.putOpt("sourceRoomId", TextUtils.isEmpty(extra) ? null : new JSONObject(extra).optString("roomId", null));
        } catch (JSONException e) {
            // an "extra" that is no JSON names no room
        }
        byte[] body = ("{\"users\":[" + user + "]}").getBytes(StandardCharsets.UTF_8);
        deliver(new Message(userId, roomId, RoomUserStateMessage.OBJECT_NAME, new RoomUserStateMessage(body)), null);
    }

    private Map<String, String> roomData(String roomId) {
        Map<String, String> data = mRoomData.get(roomId);
        if (data == null) {
            data = new HashMap<>();
            mRoomData.put(roomId, data);
        }
        return data;
    }

    private List<RTCUser> users(String roomId) {
        List<RTCUser> users = new ArrayList<>();
        Map<String, Map<String, String>> members = mMembers.get(roomId);
        if (members != null) {
            for (Map.Entry<String, Map<String, String>> member : members.entrySet()) {
                users.add(new RTCUser(member.getKey(), new HashMap<>(member.getValue())));
            }
        }
        return users;
    }

    private void apply(Map<String, String> data, RTCStatusDate[] kv) {
        if (kv != null) {
            for (RTCStatusDate entry : kv) {
                if (entry.getValue() == null) {
                    data.remove(entry.getKey());
                } else {
                    data.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private static String currentUser() {
        return RongCoreClient.getInstance().mUserId;
    }

    // roomId "" names the current user's global key-values, which need a connection only.
    private static CoreErrorCode checkUserData(String roomId) {
        return check("".equals(roomId) ? "global" : roomId);
    }

    private static CoreErrorCode check(String roomId) {
        if (RongCoreClient.getInstance().mStatus != ConnectionStatus.CONNECTED) {
            return CoreErrorCode.NOT_CONNECTED;
        }
        return TextUtils.isEmpty(roomId) ? CoreErrorCode.PARAMETER_ERROR : null;
    }

    private static void done(final IRongCoreCallback.OperationCallback callback, final CoreErrorCode error) {
        RongCoreClient.post(() -> {
            if (callback != null) {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    private static <T> void result(final IRongCoreCallback.ResultCallback<T> callback, final T value,
                                   final CoreErrorCode error) {
        RongCoreClient.post(() -> {
            if (callback != null) {
                if (error == null) {
                    callback.onSuccess(value);
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    private static <T> void answer(final IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<T> callback,
                                   final List<RTCUser> users, final T extra, final CoreErrorCode error) {
        RongCoreClient.post(() -> {
            if (callback != null) {
                if (error == null) {
                    callback.onSuccess(users, extra);
                } else {
                    callback.onError(error);
                }
            }
        });
    }
}
