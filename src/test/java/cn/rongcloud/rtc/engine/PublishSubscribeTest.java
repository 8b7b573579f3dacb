package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.TestCallback.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCAudioEventCode;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.RTCUser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Publish and subscribe through the local media server; bob is played through the IM replacement. */
public class PublishSubscribeTest extends EngineTestBase {
    @Override
    public void setUp() throws Exception {
        super.setUp();
        waitUntil("streams", () -> mEngine.getDefaultAudioStream() != null);
        join("ps");
    }

    private RTCErrorCode publish(List<RCRTCOutputStream> streams) throws InterruptedException {
        TestCallback<Void> callback = new TestCallback<>();
        mEngine.publishStreams(streams, callback);
        return callback.await();
    }

    private List<RCRTCOutputStream> mic() {
        return new ArrayList<RCRTCOutputStream>(Collections.singletonList(mEngine.getDefaultAudioStream()));
    }

    private RTCErrorCode subscribe(boolean sub, RCRTCInputStream stream) throws InterruptedException {
        TestCallback<Void> callback = new TestCallback<>();
        List<RCRTCInputStream> streams = new ArrayList<>(Collections.singletonList(stream));
        if (sub) {
            mEngine.subscribeStreams(streams, callback);
        } else {
            mEngine.unsubscribeStreams(streams, callback);
        }
        return callback.await();
    }

    /** bob publishes his microphone with the resource message; returns his input stream. */
    private RCRTCInputStream bobPublishes() throws Exception {
        IMLibRTCClient.joinRTCRoomAs("bob", "ps");
        String uris = "{\"uris\":[{\"tag\":\"RongCloudRTC\",\"mediaType\":0,\"msid\":\"bob_RongCloudRTC\",\"uri\":\""
                + mServer.getUrl() + "/media/ps/bob_RongCloudRTC/audio\",\"state\":0}]}";
        IMLibRTCClient.sendRTCMessageAs("bob", "ps", new PublishResourceMessage(uris.getBytes("UTF-8")));
        waitUntil("bob's stream", () -> mEngine.getRoom().getRemoteUser("bob") != null
                && mEngine.getRoom().getRemoteUser("bob").getStream("RongCloudRTC", RCRTCMediaType.AUDIO) != null);
        return mEngine.getRoom().getRemoteUser("bob").getStream("RongCloudRTC", RCRTCMediaType.AUDIO);
    }

    private List<RCRTCOutputStream> published() {
        return ((RCRoomImpl) mEngine.getRoom()).getLocalUser().getStreamsForInternal();
    }

    /** alice's "uris" key-value as the IM replacement holds it. */
    private static String aliceUris() {
        final TestCallback<String> uris = new TestCallback<>();
        IMLibRTCClient.getInstance().getRTCUserData("ps", new IRongCoreRTCCallback.IRTCJoinRoomCallbackEx<Object[]>() {
            @Override
            public void onSuccess(List<RTCUser> users, Object[] extra) {
                for (RTCUser user : users) {
                    if (user.getUid().equals("alice")) {
                        uris.onSuccess(String.valueOf(user.getData().get("uris")));
                    }
                }
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
            }
        });
        try {
            uris.await();
        } catch (InterruptedException e) {
            return "";
        }
        return uris.data;
    }

    @Test
    public void publishTheMicThenUnpublishIt() throws Exception {
        List<RCRTCAudioEventCode> events = new CopyOnWriteArrayList<>();
        mEngine.registerEventListener(new IRCRTCEngineEventListener() {
            @Override
            public void onLocalAudioEventNotify(RCRTCAudioEventCode event) {
                events.add(event);
            }
        });
        RCRTCOutputStream mic = mEngine.getDefaultAudioStream();
        assertNull(publish(mic()));
        waitUntil("recording", () -> events.equals(Collections.singletonList(RCRTCAudioEventCode.RECORD_STARTED)));
        assertEquals(Collections.singletonList(mic), published());
        assertEquals(mServer.getUrl() + "/media/ps/" + mic.getStreamId() + "/audio", mic.getUri());
        waitUntil("uris kv", () -> aliceUris().contains(mic.getStreamId()));

        TestCallback<Void> callback = new TestCallback<>();
        mEngine.unpublishStreams(mic(), callback);
        assertNull(callback.await());
        assertTrue(published().isEmpty());
        assertNull(mic.getUri());
        waitUntil("empty uris kv", () -> aliceUris().equals("[]"));
        waitUntil("recording stopped", () -> events.contains(RCRTCAudioEventCode.RECORD_STOPPED));
        mEngine.unregisterEventListener();
    }

    @Test
    public void subscribeBobsStreamThenUnsubscribeIt() throws Exception {
        RCRTCInputStream stream = bobPublishes();
        assertNull(subscribe(true, stream));
        RCInputStreamImpl input = (RCInputStreamImpl) stream;
        assertEquals(RCRTCSubscribeState.SUBSCRIBED, input.getSubscribeState());
        waitUntil("track", () -> input.getTrackId() != null);

        assertNull(subscribe(false, stream));
        assertEquals(RCRTCSubscribeState.INIT, input.getSubscribeState());
        assertTrue(((RCRoomImpl) mEngine.getRoom()).getAllSubscribedStreams().isEmpty());
    }

    @Test
    public void badStreamListsAreRefused() throws Exception {
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, publish(new ArrayList<RCRTCOutputStream>()));
        RCRTCInputStream nobodys = new RCInputStreamImpl("carol", "cam", RCRTCMediaType.VIDEO, "carol_cam", "x");
        assertEquals(RTCErrorCode.RongRTCCodeSubscribeNotExistResources, subscribe(true, nobodys));
    }

    @Test
    public void aMediaServerErrorReachesTheCallbackAndThePublishIsNotKept() throws Exception {
        mServer.failNext(RTCErrorCode.RongRTCCodeNotInRoom.getValue());
        assertEquals(RTCErrorCode.RongRTCCodeNotInRoom, publish(mic()));
        assertTrue(published().isEmpty());
        assertNull(publish(mic()));
    }

    @Test
    public void muteSendsTheModifiedResourceToTheRoom() throws Exception {
        assertNull(publish(mic()));
        ((RCOutputStreamImpl) mEngine.getDefaultAudioStream()).mute(true);
        waitUntil("uris with state 1", () -> aliceUris().contains("\"state\":1"));
    }
}
