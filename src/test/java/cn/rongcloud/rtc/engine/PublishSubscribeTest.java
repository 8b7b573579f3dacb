/*
 * Tests publishing alice's default streams and subscribing to bob's in room "ps", driving every
 * engine call through blocking TestCallback helpers that return null on success or the error code.
 * bob is faked by joining him through IMLibRTCClient and sending a PublishResourceMessage whose
 * uri points at the local media server; the engine then builds his remote user and streams
 * asynchronously, so bobsStream polls for them. aliceUris reads alice's stored "uris" value back
 * from the IM replacement to check what the engine announced, and mServer can push audio or video
 * frames to a uri or fail the next request with a chosen code.
 */
package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.TestCallback.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCRemoteVideoFrame;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.IRongCoreRTCCallback;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.RTCUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Publish and subscribe through the local media server, which carries bob's media; bob is played through the IM
 * replacement.
 */
public class PublishSubscribeTest extends EngineTestBase {
    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Tests publish the default audio stream, so it must exist before joining.
        waitUntil("streams", () -> mEngine.getDefaultAudioStream() != null);
        join("ps");
    }

    private RTCErrorCode publish(List<RCRTCOutputStream> streams) throws InterruptedException {
        TestCallback<Void> callback = new TestCallback<>();
        mEngine.publishStreams(streams, callback);
        return callback.await();
    }

    private List<RCRTCOutputStream> mic() {
        // Returns a new list each call holding only the default audio stream.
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

    private String bobsUri(RCRTCMediaType type) {
        // Same layout the server gives alice's own streams: server url, "/media/ps/", the msid,
        // then the media type description.
        return mServer.getUrl() + "/media/ps/bob_RongCloudRTC/" + type.getDescription();
    }

    /** bob publishes his microphone or camera with the resource message; returns his input stream. */
    private RCRTCInputStream bobPublishes(RCRTCMediaType type) throws Exception {
        IMLibRTCClient.joinRTCRoomAs("bob", "ps");
        // One resource with tag RongCloudRTC, the given media type value, msid bob_RongCloudRTC, a
        // uri on the local server and state 0.
        String uris = "{\"uris\":[{\"tag\":\"RongCloudRTC\",\"mediaType\":" + type.getValue()
                + ",\"msid\":\"bob_RongCloudRTC\",\"uri\":\"" + bobsUri(type) + "\",\"state\":0}]}";
        IMLibRTCClient.sendRTCMessageAs("bob", "ps", new PublishResourceMessage(uris.getBytes("UTF-8")));
        return bobsStream(type);
    }

    private RCRTCInputStream bobsStream(RCRTCMediaType type) throws InterruptedException {
        // The resource message is handled asynchronously, so both bob and his stream of this tag
        // and type are polled for.
        waitUntil("bob's stream", () -> mEngine.getRoom().getRemoteUser("bob") != null
                && mEngine.getRoom().getRemoteUser("bob").getStream("RongCloudRTC", type) != null);
        return mEngine.getRoom().getRemoteUser("bob").getStream("RongCloudRTC", type);
    }

    private List<RCRTCOutputStream> published() {
        // The cast reaches the local user's internal list of published streams.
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
                        // String.valueOf turns a missing "uris" entry into the text "null".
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
            // On interruption the empty string matches neither a stream id nor "[]", so a polling
            // caller simply tries again.
            return "";
        }
        return uris.data;
    }

    @Test
    public void publishTheMicThenUnpublishIt() throws Exception {
        recordEngineEvents();
        RCRTCOutputStream mic = mEngine.getDefaultAudioStream();
        assertNull(publish(mic()));
        assertEquals("onLocalAudioEventNotify RECORD_STARTED", nextEngineEvent());
        assertEquals(Collections.singletonList(mic), published());
        // The server assigns the uri as its url, "/media/ps/", the stream id and "/audio".
        assertEquals(mServer.getUrl() + "/media/ps/" + mic.getStreamId() + "/audio", mic.getUri());
        // The key-value update is written asynchronously, hence the polling.
        waitUntil("uris kv", () -> aliceUris().contains(mic.getStreamId()));

        TestCallback<Void> callback = new TestCallback<>();
        mEngine.unpublishStreams(mic(), callback);
        assertNull(callback.await());
        assertTrue(published().isEmpty());
        assertNull(mic.getUri());
        // After unpublishing, the stored uris is an empty JSON array.
        waitUntil("empty uris kv", () -> aliceUris().equals("[]"));
        // Recording stops only after the unpublish; the next event must be RECORD_STOPPED.
        assertEquals("onLocalAudioEventNotify RECORD_STOPPED", nextEngineEvent());
    }

    @Test
    public void subscribeBobsStreamThenUnsubscribeIt() throws Exception {
        RCRTCInputStream stream = bobPublishes(RCRTCMediaType.AUDIO);
        assertNull(subscribe(true, stream));
        RCInputStreamImpl input = (RCInputStreamImpl) stream;
        assertEquals(RCRTCSubscribeState.SUBSCRIBED, input.getSubscribeState());
        // The track id arrives later than the subscribe callback, so it is polled for.
        waitUntil("track", () -> input.getTrackId() != null);

        assertNull(subscribe(false, stream));
        // Unsubscribing returns the stream to INIT and empties the room's subscribed set.
        assertEquals(RCRTCSubscribeState.INIT, input.getSubscribeState());
        assertTrue(((RCRoomImpl) mEngine.getRoom()).getAllSubscribedStreams().isEmpty());
    }

    @Test
    public void aFurtherPublishAnnouncesOnlyItsStreamsSoASubscriberKeepsTheEarlierOnes() throws Exception {
        IMLibRTCClient.joinRTCRoomAs("bob", "ps");
        // Drains bob's inbox so only messages sent after this point are collected below.
        IMLibRTCClient.takeMessagesOf("bob");
        assertNull(publish(mic()));
        List<RCRTCOutputStream> camera = new ArrayList<>();
        camera.add(mEngine.getDefaultVideoStream());
        assertNull(publish(camera));
        List<PublishResourceMessage> sent = new ArrayList<>();
        waitUntil("both publish messages", () -> {
            for (Message message : IMLibRTCClient.takeMessagesOf("bob")) {
                if (message.getContent() instanceof PublishResourceMessage) {
                    sent.add((PublishResourceMessage) message.getContent());
                }
            }
            // takeMessagesOf drains the inbox, so matches accumulate in sent across polls until
            // both publish messages are seen.
            return sent.size() == 2;
        });
        // the camera and the tiny stream it adds
        assertEquals(2, sent.get(1).getPublishResource().size());
        for (MediaResourceInfo info : sent.get(1).getPublishResource()) {
            assertEquals(RCRTCMediaType.VIDEO, info.getType());
        }

        // The same two messages as bob's: his first stream, once subscribed, stays subscribed.
        IMLibRTCClient.sendRTCMessageAs("bob", "ps", sent.get(0));
        RCInputStreamImpl first = (RCInputStreamImpl) bobsStream(RCRTCMediaType.AUDIO);
        assertNull(subscribe(true, first));
        IMLibRTCClient.sendRTCMessageAs("bob", "ps", sent.get(1));
        // Three streams: the earlier audio plus the two video streams.
        waitUntil("bob's video", () -> mEngine.getRoom().getRemoteUser("bob").getStreams().size() == 3);
        // A publish message that lists only new streams must leave the subscribed audio as it was.
        assertEquals(RCRTCSubscribeState.SUBSCRIBED, first.getSubscribeState());
    }

    @Test
    public void framesPlayedForBobsVideoReachHisSubscribedStreamsViewOnceAsTheFirstFrame() throws Exception {
        List<String> firstFrames = new CopyOnWriteArrayList<>();
        mEngine.getRoom().registerRoomListener(new IRCRTCRoomEventsListener() {
            @Override
            public void onFirstRemoteVideoFrame(String userId, String tag, int width, int height) {
                firstFrames.add(userId + " " + tag + " " + width + "x" + height);
            }
        });
        RCRTCVideoInputStream stream = (RCRTCVideoInputStream) bobPublishes(RCRTCMediaType.VIDEO);
        assertNull(subscribe(true, stream));
        List<VideoFrame> viewFrames = new CopyOnWriteArrayList<>();
        stream.setVideoView(new RCRTCVideoView(RuntimeEnvironment.getApplication()) {
            @Override
            public void onFrame(VideoFrame frame) {
                super.onFrame(frame);
                viewFrames.add(frame);
            }
        });
        List<RCRTCRemoteVideoFrame> listenerFrames = new CopyOnWriteArrayList<>();
        stream.setVideoFrameListener(listenerFrames::add);
        // Runs whatever the view and listener setup posted to the main looper before frames are
        // sent.
        shadowOf(Looper.getMainLooper()).idle();

        // A 4x2 NV21 image needs 4*2 luma bytes plus 4 interleaved chroma bytes, 12 in all;
        // rotation 0, timestamp 1.
        VideoFrame frame = new VideoFrame(new NV21Buffer(new byte[12], 4, 2, null).toI420(), 0, 1);
        mServer.sendVideo(bobsUri(RCRTCMediaType.VIDEO), frame);
        mServer.sendVideo(bobsUri(RCRTCMediaType.VIDEO), frame);
        // Checked right after sendVideo with no wait, so delivery to the view and the frame
        // listener completes within each call.
        assertEquals(2, viewFrames.size());
        assertEquals(2, listenerFrames.size());
        // the unsubscribe runs on the engine thread after the first-frame events
        assertNull(subscribe(false, stream));
        // Two frames, but exactly one first-frame event, carrying bob, the tag and the frame's 4x2
        // size.
        assertEquals(Collections.singletonList("bob RongCloudRTC 4x2"), firstFrames);
    }

    @Test
    public void bobsFirstPlayedAudioIsReportedOnceAsTheFirstAudioFrame() throws Exception {
        List<String> firstFrames = new CopyOnWriteArrayList<>();
        mEngine.getRoom().registerRoomListener(new IRCRTCRoomEventsListener() {
            @Override
            public void onFirstRemoteAudioFrame(String userId, String tag) {
                firstFrames.add(userId + " " + tag);
            }
        });
        RCRTCInputStream stream = bobPublishes(RCRTCMediaType.AUDIO);
        assertNull(subscribe(true, stream));
        // Two identical buffers are sent; only the first may raise the first-audio-frame event.
        mServer.sendAudio(bobsUri(RCRTCMediaType.AUDIO), new byte[960], 48000, 1);
        mServer.sendAudio(bobsUri(RCRTCMediaType.AUDIO), new byte[960], 48000, 1);
        assertNull(subscribe(false, stream));
        assertEquals(Collections.singletonList("bob RongCloudRTC"), firstFrames);
    }

    @Test
    public void badStreamListsAreRefused() throws Exception {
        // An empty stream list is a parameter error.
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, publish(new ArrayList<RCRTCOutputStream>()));
        // carol never joined, so the engine has no such resource to subscribe.
        RCRTCInputStream nobodys = new RCInputStreamImpl("carol", "cam", RCRTCMediaType.VIDEO, "carol_cam", "x");
        assertEquals(RTCErrorCode.RongRTCCodeSubscribeNotExistResources, subscribe(true, nobodys));
    }

    @Test
    public void aMediaServerErrorReachesTheCallbackAndThePublishIsNotKept() throws Exception {
        // Only the next server request fails; the retry below then succeeds.
        mServer.failNext(RTCErrorCode.RongRTCCodeNotInRoom.getValue());
        assertEquals(RTCErrorCode.RongRTCCodeNotInRoom, publish(mic()));
        // The failed publish leaves no stream recorded as published, and the retry is not blocked
        // by leftover state.
        assertTrue(published().isEmpty());
        assertNull(publish(mic()));
    }

    @Test
    public void muteSendsTheModifiedResourceToTheRoom() throws Exception {
        assertNull(publish(mic()));
        ((RCOutputStreamImpl) mEngine.getDefaultAudioStream()).mute(true);
        // Muting rewrites alice's stored uris with the resource state 1.
        waitUntil("uris with state 1", () -> aliceUris().contains("\"state\":1"));
    }
}
