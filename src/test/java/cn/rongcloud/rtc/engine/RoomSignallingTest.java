/*
 * Tests how the engine reports other members' room signalling, a kick, and room and user
 * attributes, with bob and carol driven through IMLibRTCClient in a room of their own. join puts
 * bob in the room first, then joins alice and attaches a dynamic-proxy room listener that turns
 * every callback into "thread method args" text in mEvents; next takes one entry with a 5-second
 * timeout, so tests compare exact event strings, including that callbacks run on the RTCCallback
 * thread. res, uris and users build the JSON payloads of the resource and user messages, while set
 * and get route to the user or room attribute calls and block on TestCallback.
 */
package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.TestCallback.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCJoinedRoomInfo;
import cn.rongcloud.rtc.base.RCRTCParamsType.RCRTCKickedReason;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.proxy.message.KickMessage;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCStatusDate;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Remote members' events, kick, room and user attributes; bob is played through the IM replacement. */
public class RoomSignallingTest extends EngineTestBase {
    // Played members stay in the process-wide IM server, so this class keeps to its own room.
    private static final String ROOM = "signalling";
    /**
     * Media type 0 is reported as AUDIO and 1 as VIDEO; both have state 0.
     */
    private static final String AUDIO = res(0, 0);
    private static final String VIDEO = res(1, 0);
    // "thread event arguments", as the room and engine listeners got them
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Tests start from idle; the kick test later expects the engine back in this state.
        waitUntil("idle", () -> mEngine.getCurrentState() == mEngine.mIdleState);
    }

    private void join() throws InterruptedException {
        // bob joins before alice with an empty "uris" value, so he is a member without resources.
        IMLibRTCClient.joinRTCRoomAs("bob", ROOM, new RTCStatusDate("uris", null));
        join(ROOM).registerRoomListener((IRCRTCRoomEventsListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IRCRTCRoomEventsListener.class}, (proxy, method, args) -> {
                    // The thread name is recorded so tests can check which thread delivered each
                    // callback.
                    StringBuilder event = new StringBuilder(Thread.currentThread().getName() + " " + method.getName());
                    for (Object arg : args) {
                        event.append(' ').append(text(arg));
                    }
                    mEvents.add(event.toString());
                    return null;
                }));
    }

    /**
     * Users become their id, streams "type/id/state", lists each item followed by ';', anything
     * else String.valueOf; for example a list holding bob's audio stream gives
     * "AUDIO/bob_cam/NORMAL;".
     */
    private static String text(Object arg) {
        if (arg instanceof RCRTCRemoteUser) {
            return ((RCRTCRemoteUser) arg).getUserId();
        }
        if (arg instanceof RCRTCInputStream) {
            RCRTCInputStream stream = (RCRTCInputStream) arg;
            return stream.getMediaType() + "/" + stream.getStreamId() + "/" + stream.getResourceState();
        }
        if (!(arg instanceof List)) {
            return String.valueOf(arg);
        }
        StringBuilder text = new StringBuilder();
        for (Object item : (List<?>) arg) {
            text.append(text(item)).append(';');
        }
        return text.toString();
    }

    private String next() throws InterruptedException {
        // Returns null after 5 seconds without an event, so an expected event that never comes
        // fails the comparison.
        return mEvents.poll(5, TimeUnit.SECONDS);
    }

    private static String res(int mediaType, int state) {
        // Every resource shares msid bob_cam and uri bob-uri; state 1 is what the engine reports
        // as muted.
        return "{\"tag\":\"RongCloudRTC\",\"mediaType\":" + mediaType + ",\"msid\":\"bob_cam\",\"uri\":\"bob-uri\",\"state\":" + state + "}";
    }

    private static byte[] uris(String... resources) {
        // With no arguments this yields an empty uris array.
        return ("{\"uris\":[" + String.join(",", resources) + "]}").getBytes();
    }

    private static byte[] users(String id, String state) {
        return ("{\"users\":[{\"userId\":\"" + id + "\",\"state\":\"" + state + "\",\"type\":1}]}").getBytes();
    }

    private static void bobSends(MessageContent content) {
        IMLibRTCClient.sendRTCMessageAs("bob", ROOM, content);
    }

    private RTCErrorCode set(RCAttributeType type, String key, MessageContent note) throws Exception {
        TestCallback<Void> callback = new TestCallback<>();
        if (type == RCAttributeType.USER) {
            // User attributes carry no room id; the other types go to the room call with ROOM.
            mEngine.setUserAttributeValue(key, "v", note, callback);
        } else {
            mEngine.setAttributeValue(ROOM, type, key, "v", note, callback);
        }
        return callback.await();
    }

    private Map<String, String> get(RCAttributeType type, List<String> keys) throws Exception {
        TestCallback<Map<String, String>> callback = new TestCallback<>();
        if (type == RCAttributeType.USER) {
            mEngine.getUserAttributes(keys, callback);
        } else {
            mEngine.getAttributes(ROOM, type, keys, callback);
        }
        // Success is asserted here, so callers get only the map.
        assertNull(callback.await());
        return callback.data;
    }

    @Test
    public void aSecondMembersJoinPublishMuteUnpublishAndLeaveReachTheRoomListener() throws Exception {
        join();
        List<Message> bobGot = IMLibRTCClient.takeMessagesOf("bob");
        // The last message bob received announces alice's join.
        UserState aliceJoined = ((RoomUserStateMessage) bobGot.get(bobGot.size() - 1).getContent()).getUserStates().get(0);
        assertEquals("alice " + UserState.State.JOIN, aliceJoined.getUserId() + " " + aliceJoined.getState());
        IMLibRTCClient.joinRTCRoomAs("carol", ROOM);
        assertEquals("RTCCallback onUserJoined carol", next());

        // bob's stored uris is updated to list both resources before the publish message is sent.
        IMLibRTCClient.joinRTCRoomAs("bob", ROOM, new RTCStatusDate("uris", "[" + AUDIO + "," + VIDEO + "]"));
        bobSends(new PublishResourceMessage(uris(AUDIO, VIDEO)));
        assertEquals("RTCCallback onRemoteUserPublishResource bob AUDIO/bob_cam/NORMAL;VIDEO/bob_cam/NORMAL;", next());
        bobSends(new ModifyResourceMessage(uris(res(0, 1))));
        // State 1 on the audio resource arrives as a mute with the stream shown as DISABLED.
        assertEquals("RTCCallback onRemoteUserMuteAudio bob AUDIO/bob_cam/DISABLED true", next());
        bobSends(new UnPublishResourceMessage(uris(VIDEO)));
        // Only the video resource is listed, and only it is reported unpublished.
        assertEquals("RTCCallback onRemoteUserUnpublishResource bob VIDEO/bob_cam/NORMAL;", next());

        IMLibRTCClient.leaveRTCRoomAs("bob", ROOM);
        assertEquals("RTCCallback onUserLeft bob", next());
        // After leaving, bob is gone from the room's remote users.
        assertNull(mEngine.getRoom().getRemoteUser("bob"));
    }

    @Test
    public void roomAttributesAreSetReadDeletedAndGoneAndSignalsReachTheRoom() throws Exception {
        join();
        MessageContent note = new PublishResourceMessage(uris());
        assertNull(set(RCAttributeType.ROOM, "topic", note));
        TestCallback<Void> inner = new TestCallback<>();
        mEngine.putInnerData(RCAttributeType.ROOM, "layout", "grid", null, inner);
        assertNull(inner.await());
        // The read with null keys returns only topic; the inner-data key written just before is
        // not among the results.
        assertEquals(Collections.singletonMap("topic", "v"), get(RCAttributeType.ROOM, null));
        TestCallback<Void> delete = new TestCallback<>();
        mEngine.deleteAttributes(ROOM, RCAttributeType.ROOM, Collections.singletonList("topic"), null, delete);
        assertNull(delete.await());
        // After the delete the topic key reads back as absent.
        assertEquals(0, get(RCAttributeType.ROOM, Collections.singletonList("topic")).size());

        MessageContent signal = new PublishResourceMessage(uris());
        // Sent with a null callback; delivery is checked through bob's inbox.
        mEngine.sendIMSignal(signal, null);
        List<MessageContent> bobGot = new ArrayList<>();
        waitUntil("bob got the note and the signal", () -> {
            for (Message message : IMLibRTCClient.takeMessagesOf("bob")) {
                bobGot.add(message.getContent());
            }
            // bob must receive both the note attached to the attribute set and the signal.
            return bobGot.contains(note) && bobGot.contains(signal);
        });
    }

    @Test
    public void aKickMessageTakesTheRoomDownAndTellsTheEngineListener() throws Exception {
        mEngine.registerEventListener(new IRCRTCEngineEventListener() {
            @Override
            public void onKicked(String roomId, RCRTCKickedReason reason) {
                mEvents.add(Thread.currentThread().getName() + " onKicked " + roomId + " " + reason);
            }
        });
        join();
        // A kick naming alice with an empty state.
        bobSends(new KickMessage(users("alice", "")));
        assertEquals("RTCCallback onKicked " + ROOM + " SERVER", next());
        // The room is torn down after the event, so idle and a null room are polled for.
        waitUntil("room down", () -> mEngine.getCurrentState() == mEngine.mIdleState && mEngine.getRoom() == null);
    }

    @Test
    public void emptyKeysAndRoomAttributesOutsideARoomFailWhileUserAttributesWork() throws Exception {
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, set(RCAttributeType.ROOM, "", null));
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, set(RCAttributeType.USER, "", null));
        // This test never joins, so room attributes are refused with ILLEGALSTATE while user
        // attributes below still work.
        assertEquals(RTCErrorCode.ILLEGALSTATE, set(RCAttributeType.ROOM, "topic", null));

        assertNull(set(RCAttributeType.USER, "nick", null));
        assertEquals(Collections.singletonMap("nick", "v"), get(RCAttributeType.USER, Collections.singletonList("nick")));
        TestCallback<RCRTCJoinedRoomInfo[]> query = new TestCallback<>();
        mEngine.queryJoinedRoom(query);
        assertNull(query.await());
        // Outside a room, the joined-room query succeeds with an empty array.
        assertEquals(0, query.data.length);
    }
}
