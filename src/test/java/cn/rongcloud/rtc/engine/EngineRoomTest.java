package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.TestCallback.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.base.RCRTCJoinedRoomInfo;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.mediaserver.LocalMediaServer;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.RTCStatusDate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Start-up and the meeting room: init, IM login, join, leave, sign-out, unInit. */
@RunWith(RobolectricTestRunner.class)
public class EngineRoomTest {
    private final RTCEngineImpl mEngine = RTCEngineImpl.getInstance();
    private LocalMediaServer mServer;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mServer = new LocalMediaServer();
        RongCoreClient.init(context, "appKey");
        login("alice");
        mEngine.init(context, RCRTCConfig.Builder.create().build());
        mEngine.setMediaServerUrl(mServer.start());
    }

    @After
    public void tearDown() throws Exception {
        if (mEngine.getRoom() != null) {
            leave();
        }
        mEngine.unInit();
        waitUntil("uninit", () -> mEngine.getCurrentState() == mEngine.mUnInitState);
        mServer.stop();
    }

    static void login(String userId) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        RongCoreClient.connect(userId, new IRongCoreCallback.ConnectCallback() {
            @Override
            public void onSuccess(String id) {
                latch.countDown();
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
            }
        });
        latch.await(5, TimeUnit.SECONDS);
    }

    private RCRTCRoom join(String roomId) throws InterruptedException {
        TestCallback<RCRTCRoom> callback = new TestCallback<>();
        mEngine.joinRoom(roomId, callback);
        assertNull(callback.await());
        return callback.data;
    }

    private void leave() throws InterruptedException {
        TestCallback<Void> callback = new TestCallback<>();
        mEngine.leaveRoom(callback);
        assertNull(callback.await());
        waitUntil("idle", () -> mEngine.getCurrentState() == mEngine.mIdleState);
    }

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
