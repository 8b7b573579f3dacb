/*
 * Tests the engine's cross-room features against the IM replacement: joining and leaving a second
 * room while a main room is joined, routing each room's events to its own listener, dropping a
 * second room after failed pings, and the invite, cancel, answer and finish exchange between
 * rooms. setUp places bob, with one published audio resource, and carol in roomB, then drains
 * bob's queued messages. The join override turns each cross-room callback into a string in
 * mEvents, which next() reads. switchTo lets one test play both sides of an invitation: the
 * current user is left in its room on the IM side only, the other user logs in and joins, and the
 * messages queued for that user are redelivered to its new listener.
 */
package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.TestCallback.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCOtherRoomEventsListener;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.RTCStatusDate;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Another room beside the main one and invitations between rooms; bob (in roomB) is played through the IM replacement. */
public class CrossRoomTest extends EngineTestBase {
    /**
     * Cross-room callbacks and listener events, in arrival order. next() waits up to five seconds
     * per event and returns null if none comes, which then fails the assertEquals that reads it.
     */
    private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<>();

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // bob's one resource has mediaType 0, so joinOther("roomB") finds one remote user with one
        // stream.
        IMLibRTCClient.joinRTCRoomAs("bob", "roomB", new RTCStatusDate("uris",
                "[{\"tag\":\"RongCloudRTC\",\"mediaType\":0,\"msid\":\"bob_RongCloudRTC\",\"uri\":\"bob-uri\",\"state\":0}]"));
        // carol is in roomB for another room: not one of its members
        IMLibRTCClient.joinRTCRoomAs("carol", "roomB", new RTCStatusDate("extra", "{\"roomId\":\"roomC\"}"));
        // Empties bob's queue so that a later switchTo("bob", ...) redelivers only what the test
        // itself sends to bob.
        IMLibRTCClient.takeMessagesOf("bob");
    }

    @Override
    protected RCRTCRoom join(String roomId) throws InterruptedException {
        RCRTCRoom room = super.join(roomId);
        // Cross-room calls made before the main room is joined fail with NOT_JOINED_MAIN_ROOM, so
        // the helper waits until the engine reports itself in the room.
        waitUntil("in room", () -> mEngine.isInRoom());
        // A new listener goes on each joined room, so after a switchTo the events land in mEvents
        // through the room of whichever user is now logged in.
        room.registerRoomListener(new IRCRTCRoomEventsListener() {
            @Override
            public void onRequestJoinOtherRoom(String roomId, String userId, String extra) {
                mEvents.add("request " + roomId + " " + userId + " " + extra);
            }

            @Override
            public void onCancelRequestOtherRoom(String roomId, String userId, String extra) {
                mEvents.add("cancel " + roomId + " " + userId + " " + extra);
            }

            @Override
            public void onResponseJoinOtherRoom(String inviterRoomId, String inviterUserId, String inviteeRoomId,
                                                String inviteeUserId, boolean agree, String extra) {
                // For example, bob accepting alice's invitation gives "answer roomA alice roomB
                // bob true yes".
                mEvents.add("answer " + inviterRoomId + " " + inviterUserId + " " + inviteeRoomId + " " + inviteeUserId + " " + agree + " " + extra);
            }

            @Override
            public void onFinishOtherRoom(String roomId, String userId) {
                mEvents.add("finish " + roomId + " " + userId);
            }
        });
        return room;
    }

    /**
     * The logged-in user stays in its room, played from now on; userId logs in, joins roomId and gets what was
     * sent to it while played.
     */
    private void switchTo(final String userId, String roomId) throws InterruptedException {
        // Both values are read before leave(), which clears the engine's room.
        String me = mEngine.mUserId;
        String room = mEngine.getRoom().getRoomId();
        leave();
        // Keeps the previous user in its room on the IM side only, so messages to it queue there
        // until a later switchTo brings it back.
        IMLibRTCClient.joinRTCRoomAs(me, room);
        login(userId);
        // login returns on the IM connect callback; this also waits for the engine's own user id
        // to follow before joining as that user.
        waitUntil("login", () -> userId.equals(mEngine.mUserId));
        join(roomId);
        // Redelivered only after join has registered the listener, so messages sent while userId
        // was played arrive as events in the order they were sent.
        for (Message message : IMLibRTCClient.takeMessagesOf(userId)) {
            IMLibRTCClient.redeliver(message, userId);
        }
    }

    private String next() throws InterruptedException {
        return mEvents.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Invites bob in roomB with extra "pk?", which ends each request event. The tests pass 0 when
     * the invitation must stay open and 1 when it must expire.
     */
    private RTCErrorCode invite(int timeout) throws InterruptedException {
        TestCallback<Void> callback = new TestCallback<>();
        mEngine.requestJoinOtherRoom("roomB", "bob", timeout, true, "pk?", callback);
        return callback.await();
    }

    /**
     * Cancels the invitation to bob with extra "no"; returns the error, or null on success.
     */
    private RTCErrorCode cancel() throws InterruptedException {
        TestCallback<Void> callback = new TestCallback<>();
        mEngine.cancelRequestJoinOtherRoom("roomB", "bob", "no", "k", callback);
        return callback.await();
    }

    /**
     * Answers as bob, accepting alice's invitation from roomA with extra "yes".
     */
    private RTCErrorCode answer() throws InterruptedException {
        TestCallback<Void> callback = new TestCallback<>();
        mEngine.responseJoinOtherRoom("roomA", "alice", true, true, "yes", callback);
        return callback.await();
    }

    /**
     * Returns the callback itself, so callers can check either its data, the other room, or its
     * error.
     */
    private TestCallback<RCRTCOtherRoom> joinOther(String roomId) throws InterruptedException {
        TestCallback<RCRTCOtherRoom> callback = new TestCallback<>();
        mEngine.joinOtherRoom(roomId, callback);
        callback.await();
        return callback;
    }

    @Test
    public void joinTheOtherRoomWithItsMembersThenLeaveIt() throws Exception {
        join("roomA");
        RCRTCOtherRoom room = joinOther("roomB").data;
        assertEquals("roomB", room.getRoomId());
        assertEquals(1, room.getRemoteUsers().size());
        assertEquals(1, room.getRemoteUser("bob").getStreams().size());
        // The joined room is the object the multi-room manager holds under its id.
        assertEquals(room, mEngine.mInRoomState.getMultiRoomManager().getBaseRoomElemet().get("roomB"));

        TestCallback<Void> leave = new TestCallback<>();
        // With false no finish is checked; anInvitationReachesTheInviteeAndTheAcceptanceTheInviter
        // passes true and then sees bob get a finish event.
        mEngine.leaveOtherRoom("roomB", false, leave);
        assertNull(leave.await());
        // Leaving removes the room from the multi-room manager.
        assertNull(mEngine.mInRoomState.getMultiRoomManager().getBaseRoomElemet().get("roomB"));
    }

    @Test
    public void eachRoomsEventsReachItsOwnListenerWhenTheirMessagesInterleave() throws Exception {
        // dave's resource JSON is cut inside its uri, so a suffix such as "2" can be appended to
        // make a new uri for the republish.
        String daves = "{\"tag\":\"RongCloudRTC\",\"mediaType\":0,\"msid\":\"dave_RongCloudRTC\",\"uri\":\"dave-uri";
        IMLibRTCClient.joinRTCRoomAs("dave", "roomA", new RTCStatusDate("uris", "[" + daves + "\",\"state\":0}]"));
        RCRTCRoom main = join("roomA");
        main.registerRoomListener(new IRCRTCRoomEventsListener() {
            @Override
            public void onRemoteUserPublishResource(RCRTCRemoteUser user, List<RCRTCInputStream> streams) {
                mEvents.add("published roomA " + user.getUserId());
            }
        });
        RCRTCOtherRoom other = joinOther("roomB").data;
        other.registerOtherRoomEventsListener(new IRCRTCOtherRoomEventsListener() {
            @Override
            public void onRemoteUserPublishResource(RCRTCOtherRoom room, RCRTCRemoteUser user, List<RCRTCInputStream> streams) {
                mEvents.add("published " + room.getRoomId() + " " + user.getUserId());
            }

            @Override
            public void onUserLeft(RCRTCOtherRoom room, RCRTCRemoteUser user) {
                mEvents.add("left " + user.getUserId());
            }

            @Override
            public void onSwitchRole(String userId, RCRTCLiveRole role) {
                mEvents.add("switched " + userId + " " + role);
            }
        });
        TestCallback<Void> subscribed = new TestCallback<>();
        // Subscribing dave's mic makes his later republish a change to a subscribed stream, which
        // starts the unsubscribe the comment below refers to.
        mEngine.subscribeStreams(new ArrayList<>(main.getRemoteUser("dave").getStreams()), subscribed);
        assertNull(subscribed.await());

        // dave publishes his subscribed mic anew, and bob's switch to audience in roomB comes before its unsubscribe ends
        IMLibRTCClient.sendRTCMessageAs("dave", "roomA", new PublishResourceMessage(
                ("{\"uris\":[" + daves + "2\",\"state\":0}]}").getBytes("UTF-8")));
        // A LEFT state carrying the AUDIENCE role is expected to reach roomB's listener as a role
        // switch, not as a left user.
        IMLibRTCClient.sendRTCMessageAs("bob", "roomB", new RoomUserStateMessage(
                "{\"users\":[{\"userId\":\"bob\",\"state\":\"LEFT\",\"liveRole\":\"AUDIENCE\"}]}".getBytes("UTF-8")));
        // The two events may come in either order; containsAll passes only if each room's listener
        // got its own event, and a null from a timeout fails it.
        List<String> events = Arrays.asList(next(), next());
        assertTrue(events.toString(), events.containsAll(Arrays.asList("published roomA dave", "switched bob AUDIENCE")));
    }

    @Test
    public void anOtherRoomThatTheImServerDroppedTheUserFromIsLeftAfterFourFailedPings() throws Exception {
        // PING_INTERVAL is static and shared by later tests, so it is saved here and restored in
        // finally.
        long interval = RCRoomImpl.PING_INTERVAL;
        // A short interval lets the failed pings end within the five-second wait of
        // nextEngineEvent.
        RCRoomImpl.PING_INTERVAL = 50;
        try {
            recordEngineEvents();
            join("roomA");
            assertNull(joinOther("roomB").error);
            // Alice is dropped from roomB on the IM side only, so the engine's pings for roomB are
            // the ones that fail.
            IMLibRTCClient.leaveRTCRoomAs("alice", "roomB");
            // The kick event names roomA, yet the main room stays joined; only roomB is removed.
            assertEquals("onKicked roomA IM_DISCONNECTED", nextEngineEvent());
            assertNull(mEngine.mInRoomState.getMultiRoomManager().getBaseRoomElemet().get("roomB"));
            assertTrue(mEngine.isInRoom());
        } finally {
            RCRoomImpl.PING_INTERVAL = interval;
        }
    }

    @Test
    public void crossRoomCallsNeedAnotherRoomAndALiveInvitation() throws Exception {
        // No main room yet, so joining another room is refused.
        assertEquals(RTCErrorCode.NOT_JOINED_MAIN_ROOM, joinOther("roomB").error);
        join("roomA");
        // The main room's own id cannot be joined as the other room.
        assertEquals(RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM, joinOther("roomA").error);
        // Nothing was invited yet, so there is no invitation to cancel.
        assertEquals(RTCErrorCode.CANCELLED_INVITATION_DOES_NOT_EXIST, cancel());
        TestCallback<Void> leave = new TestCallback<>();
        // roomC was never joined by alice, so leaving it is a parameter error.
        mEngine.leaveOtherRoom("roomC", false, leave);
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, leave.await());
    }

    @Test
    public void anInvitationReachesTheInviteeAndTheAcceptanceTheInviter() throws Exception {
        join("roomA");
        // Invite, cancel and invite again all queue for bob while alice is logged in.
        assertNull(invite(0));
        assertNull(cancel());
        assertNull(invite(0));
        // bob gets the three queued messages in their sending order, and the answer succeeds
        // because the second invitation is still open.
        switchTo("bob", "roomB");
        assertEquals("request roomA alice pk?", next());
        assertEquals("cancel roomA alice no", next());
        assertEquals("request roomA alice pk?", next());
        assertNull(answer());

        // Back as alice, the queued acceptance arrives, after which roomB can be joined.
        switchTo("alice", "roomA");
        assertEquals("answer roomA alice roomB bob true yes", next());
        assertNull(joinOther("roomB").error);
        TestCallback<Void> finish = new TestCallback<>();
        // true here ends the cross-room link for bob as well, so he gets "finish roomA alice"
        // after switching back.
        mEngine.leaveOtherRoom("roomB", true, finish);
        assertNull(finish.await());
        switchTo("bob", "roomB");
        assertEquals("finish roomA alice", next());
    }

    @Test
    public void anUnansweredInvitationTimesOutOnBothSides() throws Exception {
        join("roomA");
        // A timeout of 1 lets the invitation expire; the inviter's record for bob is then removed,
        // so cancel finds nothing.
        assertNull(invite(1));
        waitUntil("timed out", () -> mEngine.mInRoomState.getMultiRoomManager().getInviteMessageElement().get("bob") == null);
        assertEquals(RTCErrorCode.CANCELLED_INVITATION_DOES_NOT_EXIST, cancel());
        // bob still receives the request, and his record of alice's invitation also expires, so
        // his answer fails as well.
        switchTo("bob", "roomB");
        assertEquals("request roomA alice pk?", next());
        waitUntil("timed out", () -> mEngine.mInRoomState.getMultiRoomManager().getInviteNotifyMessageElement().get("alice") == null);
        assertEquals(RTCErrorCode.RESPONDING_INVITATION_DOES_NOT_EXIST, answer());
    }
}
