/*
 * Tests the engine's own lifecycle against the IM replacement and the local media server: reaching
 * idle with default streams after init, joining and leaving, join argument and link checks,
 * storing room-config user data, recovering from IM outages, leaving after failed pings, resyncing
 * on a network change, and releasing everything on IM sign-out. It builds on the base class's
 * singleton engine, its login, join and leave helpers and its recorded engine events; joinError,
 * setTransport and imUserData are local helpers. Tests that change the IM connection status or the
 * static ping interval restore them in finally, as the engine and IM client are shared with later
 * tests.
 */
package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.TestCallback.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.base.RCRTCJoinedRoomInfo;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRoomImpl;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.RTCStatusDate;
import io.rong.imlib.model.RTCUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Start-up and the meeting room: init, IM login, join, leave, sign-out, unInit. */
public class EngineRoomTest extends EngineTestBase {
    /**
     * Unlike join, does not assert success: returns the error, or null when the join worked.
     */
    private RTCErrorCode joinError(String roomId) throws InterruptedException {
        TestCallback<RCRTCRoom> callback = new TestCallback<>();
        mEngine.joinRoom(roomId, callback);
        return callback.await();
    }

    @Test
    public void initReachesIdleWithTheDefaultStreams() throws Exception {
        // init makes this engine the public singleton.
        assertSame(mEngine, RCRTCEngine.getInstance());
        // The default streams come after init, so the test waits for both the idle state and the
        // audio stream before checking the others.
        waitUntil("idle with streams", () -> mEngine.getCurrentState() == mEngine.mIdleState
                && mEngine.getDefaultAudioStream() != null);
        assertNotNull(mEngine.getDefaultVideoStream());
        assertNotNull(mEngine.getScreenShareVideoStream());
    }

    @Test
    public void joinAnswersTheRoomWithItsMembersAndLeaveAllowsAnotherJoin() throws Exception {
        // bob joins with an empty resource list, so he shows up as a member with no streams.
        IMLibRTCClient.joinRTCRoomAs("bob", "room1", new RTCStatusDate("uris", "[]"));
        RCRTCRoom room = join("room1");
        assertEquals("room1", room.getRoomId());
        assertEquals(1, room.getRemoteUsers().size());
        assertEquals("bob", room.getRemoteUsers().get(0).getUserId());
        // The join callback may come before the engine's state change, so the in-room state is
        // awaited.
        waitUntil("in room", () -> mEngine.getCurrentState() == mEngine.mInRoomState);

        TestCallback<RCRTCJoinedRoomInfo[]> query = new TestCallback<>();
        mEngine.queryJoinedRoom(query);
        assertNull(query.await());
        // Only the first joined room is checked; room1 is the one joined.
        assertEquals("room1", query.data[0].getRoomId());

        // After leave the room is cleared and the engine idle, so a second join works.
        leave();
        assertNull(mEngine.getRoom());
        assertEquals("room2", join("room2").getRoomId());
    }

    @Test
    public void joinRejectsBadRoomIdsAndAMissingImLink() throws Exception {
        StringBuilder longId = new StringBuilder();
        // A 65-character id, which join rejects.
        for (int i = 0; i < 65; i++) {
            longId.append('a');
        }
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, joinError(""));
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, joinError(longId.toString()));
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, joinError("room#1"));
        // With the IM link down, join fails with SignalServerNotConnect; finally brings the link
        // back for later tests.
        RongCoreClient.changeConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
        try {
            assertEquals(RTCErrorCode.RongRTCCodeSignalServerNotConnect, joinError("room1"));
        } finally {
            RongCoreClient.changeConnectionStatus(ConnectionStatus.CONNECTED);
        }
    }

    @Test
    public void joinStoresTheConfigUserDataAndSucceedsOnceInTheRoom() throws Exception {
        RCRTCRoomConfig config = RCRTCRoomConfig.Builder.create()
                .setLocalUserDatas(Collections.singletonMap("seat", "3")).build();
        // Five join and leave rounds; the last round stays in room3, so imUserData reads it while
        // alice is still a member and tearDown leaves it.
        for (int i = 0; i < 5; i++) {
            AtomicBoolean inRoom = new AtomicBoolean();
            TestCallback<RCRTCRoom> joined = new TestCallback<RCRTCRoom>() {
                @Override
                public void onSuccess(RCRTCRoom room) {
                    // Read inside onSuccess: the engine must already be in the room when the
                    // success callback runs.
                    inRoom.set(mEngine.isInRoom());
                    super.onSuccess(room);
                }
            };
            mEngine.joinRoom("room3", config, joined);
            assertNull(joined.await());
            assertTrue("in the room inside onSuccess", inRoom.get());
            if (i < 4) {
                leave();
            }
        }
        // The config's local user data ends up in the IM server's record of alice in room3.
        assertEquals("3", imUserData("room3").get("alice").get("seat"));
    }

    @Test
    public void anImOutageReconnectsTheRoomAndAFailedRejoinTakesItDown() throws Exception {
        recordEngineEvents();
        // The joined listener writes into the same queue as engine events, so the order of erin's
        // join and the CONNECTED event is checked.
        join("room4").registerRoomListener(new IRCRTCRoomEventsListener() {
            @Override
            public void onUserJoined(RCRTCRemoteUser user) {
                mEngineEvents.add("joined " + user.getUserId());
            }
        });
        try {
            RongCoreClient.changeConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
            assertEquals("onConnectionStateChanged RECONNECTING", nextEngineEvent());
            // erin joins while the link is down; after reconnecting the engine reports her before
            // CONNECTED.
            IMLibRTCClient.joinRTCRoomAs("erin", "room4");
            RongCoreClient.changeConnectionStatus(ConnectionStatus.CONNECTED);
            assertEquals("joined erin", nextEngineEvent());
            assertEquals("onConnectionStateChanged CONNECTED", nextEngineEvent());

            // The link is lost again before the engine gets to its rejoin.
            CountDownLatch engineBusy = new CountDownLatch(1);
            // Blocks the engine's handler so the three status changes below all happen before the
            // engine can act on the reconnection.
            mEngine.getHandler().post(() -> {
                try {
                    engineBusy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            RongCoreClient.changeConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
            RongCoreClient.changeConnectionStatus(ConnectionStatus.CONNECTED);
            RongCoreClient.changeConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
            // Once released, the engine reports two RECONNECTING events and then the kick, as the
            // rejoin finds the link down again.
            engineBusy.countDown();
            assertEquals("onConnectionStateChanged RECONNECTING", nextEngineEvent());
            assertEquals("onConnectionStateChanged RECONNECTING", nextEngineEvent());
            assertEquals("onKicked room4 IM_DISCONNECTED", nextEngineEvent());
            waitUntil("room down", () -> mEngine.getRoom() == null && mEngine.getCurrentState() == mEngine.mIdleState);
        } finally {
            RongCoreClient.changeConnectionStatus(ConnectionStatus.CONNECTED);
        }
    }

    @Test
    public void aRoomWhoseImLinkStaysDownIsLeftAfterFourFailedPings() throws Exception {
        long interval = RCRoomImpl.PING_INTERVAL;
        // Shortened so the failed pings end within nextEngineEvent's five-second wait; restored in
        // finally.
        RCRoomImpl.PING_INTERVAL = 50;
        recordEngineEvents();
        try {
            join("room6");
            RongCoreClient.changeConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
            assertEquals("onConnectionStateChanged RECONNECTING", nextEngineEvent());
            assertEquals("onKicked room6 IM_DISCONNECTED", nextEngineEvent());
            waitUntil("room down", () -> mEngine.getRoom() == null && mEngine.getCurrentState() == mEngine.mIdleState);
        } finally {
            RCRoomImpl.PING_INTERVAL = interval;
            RongCoreClient.changeConnectionStatus(ConnectionStatus.CONNECTED);
        }
    }

    @Test
    public void aNetworkChangeResyncsTheRoomAndReconnectsItsMedia() throws Exception {
        recordEngineEvents();
        join("room5");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first call only sets a starting transport; the switch to cellular below is the
        // network change.
        setTransport(connectivity, NetworkCapabilities.TRANSPORT_WIFI);
        // After the members are read again the media reconnects; the media server refuses it.
        mServer.failNext(RTCErrorCode.RongRTCCodeNotInRoom.getValue());
        setTransport(connectivity, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals("onError " + RTCErrorCode.RECONNECT_ERROR, nextEngineEvent());
    }

    private static void setTransport(ConnectivityManager connectivity, int transport) {
        // Builds capabilities with only the given transport and sets them on the active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Runs the main looper so the network callback reaches the engine before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each member's key-values in the IM server's room. */
    private static Map<String, Map<String, String>> imUserData(String roomId) throws InterruptedException {
        // onError also releases the latch, leaving the map empty; the await fails the test if
        // neither callback comes within five seconds.
        Map<String, Map<String, String>> data = new HashMap<>();
        CountDownLatch answered = new CountDownLatch(1);
        IMLibRTCClient.getInstance().getRTCUserData(roomId, new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
            @Override
            public void onSuccess(List<RTCUser> users, Object[] extra) {
                for (RTCUser user : users) {
                    // Keyed by user id, each holding that member's key-value data.
                    data.put(user.getUid(), user.getData());
                }
                answered.countDown();
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                answered.countDown();
            }
        });
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        return data;
    }

    @Test
    public void imSignOutReleasesTheRoom() throws Exception {
        join("room1");
        // Signing out releases the room, returns to idle and drops the default streams; logging in
        // again brings the streams back.
        RongCoreClient.changeConnectionStatus(ConnectionStatus.SIGN_OUT);
        waitUntil("room released", () -> mEngine.getRoom() == null
                && mEngine.getCurrentState() == mEngine.mIdleState && mEngine.getDefaultAudioStream() == null);
        login("alice");
        waitUntil("streams again", () -> mEngine.getDefaultAudioStream() != null);
    }
}
