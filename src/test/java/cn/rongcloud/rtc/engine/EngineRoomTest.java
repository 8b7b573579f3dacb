package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.TestCallback.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.base.RCRTCJoinedRoomInfo;
import cn.rongcloud.rtc.base.RTCErrorCode;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.RTCStatusDate;

import org.junit.Test;

/** Start-up and the meeting room: init, IM login, join, leave, sign-out, unInit. */
public class EngineRoomTest extends EngineTestBase {
    private RTCErrorCode joinError(String roomId) throws InterruptedException {
        TestCallback<RCRTCRoom> callback = new TestCallback<>();
        mEngine.joinRoom(roomId, callback);
        return callback.await();
    }

    @Test
    public void initReachesIdleWithTheDefaultStreams() throws Exception {
        assertSame(mEngine, RCRTCEngine.getInstance());
        waitUntil("idle with streams", () -> mEngine.getCurrentState() == mEngine.mIdleState
                && mEngine.getDefaultAudioStream() != null);
        assertNotNull(mEngine.getDefaultVideoStream());
        assertNotNull(mEngine.getScreenShareVideoStream());
    }

    @Test
    public void joinAnswersTheRoomWithItsMembersAndLeaveAllowsAnotherJoin() throws Exception {
        IMLibRTCClient.joinRTCRoomAs("bob", "room1", new RTCStatusDate("uris", "[]"));
        RCRTCRoom room = join("room1");
        assertEquals("room1", room.getRoomId());
        assertEquals(1, room.getRemoteUsers().size());
        assertEquals("bob", room.getRemoteUsers().get(0).getUserId());
        waitUntil("in room", () -> mEngine.getCurrentState() == mEngine.mInRoomState);

        TestCallback<RCRTCJoinedRoomInfo[]> query = new TestCallback<>();
        mEngine.queryJoinedRoom(query);
        assertNull(query.await());
        assertEquals("room1", query.data[0].getRoomId());

        leave();
        assertNull(mEngine.getRoom());
        assertEquals("room2", join("room2").getRoomId());
    }

    @Test
    public void joinRejectsBadRoomIdsAndAMissingImLink() throws Exception {
        StringBuilder longId = new StringBuilder();
        for (int i = 0; i < 65; i++) {
            longId.append('a');
        }
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, joinError(""));
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, joinError(longId.toString()));
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, joinError("room#1"));
        RongCoreClient.changeConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
        try {
            assertEquals(RTCErrorCode.RongRTCCodeSignalServerNotConnect, joinError("room1"));
        } finally {
            RongCoreClient.changeConnectionStatus(ConnectionStatus.CONNECTED);
        }
    }

    @Test
    public void imSignOutReleasesTheRoom() throws Exception {
        join("room1");
        RongCoreClient.changeConnectionStatus(ConnectionStatus.SIGN_OUT);
        waitUntil("room released", () -> mEngine.getRoom() == null
                && mEngine.getCurrentState() == mEngine.mIdleState && mEngine.getDefaultAudioStream() == null);
        login("alice");
        waitUntil("streams again", () -> mEngine.getDefaultAudioStream() != null);
    }
}
