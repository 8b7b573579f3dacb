/*
 * Runs the client flow under Robolectric against a LocalMediaServer that the test starts itself.
 * Bob is registered in demoRoom with one published audio resource, and alice connects over IM. The
 * engine is then initialised and pointed at the server URL. Alice joins, publishes the default
 * microphone stream, subscribes to each remote user's streams and leaves. Each asynchronous engine
 * call gets its own Result, whose latch run awaits before starting the next step, so the calls
 * happen strictly in this order.
 */
package cn.rongcloud.rtc.example;

import android.content.Context;

import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.mediaserver.LocalMediaServer;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.RTCStatusDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/**
 * The README example: what an app writes to log in, join a room, publish its microphone, subscribe to the
 * other member's stream and leave. Run with -Dtest=ReadmeExample.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalMediaServer mediaServer = new LocalMediaServer();
        // The returned base URL is used twice: it forms bob's resource URI below and is handed to
        // the engine, so both sides use the same local server.
        String url = mediaServer.start();
        // bob is already in the room and publishes his microphone ("uris": his published resources).
        IMLibRTCClient.joinRTCRoomAs("bob", "demoRoom", new RTCStatusDate("uris", "[{\"tag\":\"RongCloudRTC\","
                + "\"mediaType\":0,\"msid\":\"bob_RongCloudRTC\",\"uri\":\"" + url + "/media/demoRoom/bob_RongCloudRTC/audio\"}]"));

        final RCRTCEngine engine = RCRTCEngine.getInstance();
        // Only onSuccess counts this down; onError just prints, so run continues past the await
        // only after a successful connect.
        final CountDownLatch connected = new CountDownLatch(1);
        RongCoreClient.init(context, "appKey");
        RongCoreClient.connect("alice", new IRongCoreCallback.ConnectCallback() {
            @Override
            public void onSuccess(String userId) {
                System.out.println("IM connected as " + userId);
                connected.countDown();
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                System.out.println("IM connect failed: " + code);
            }
        });
        connected.await();
        engine.init(context, RCRTCConfig.Builder.create().build());
        engine.setMediaServerUrl(url);

        // If joining fails, onFailed releases the latch without data, so await returns null and
        // room.getRoomId() throws a NullPointerException.
        Result<RCRTCRoom> joined = new Result<>("join");
        engine.joinRoom("demoRoom", joined);
        RCRTCRoom room = joined.await();
        System.out.println("joined " + room.getRoomId());

        // Publishing and subscribing are called on the implementation class; the cast throws
        // ClassCastException if getInstance returns any other type.
        RTCEngineImpl rtc = (RTCEngineImpl) engine;   // the publish and subscribe calls
        RCRTCMicOutputStream mic = engine.getDefaultAudioStream();
        Result<Void> published = new Result<>("publish");
        rtc.publishStreams(Collections.singletonList(mic), published);
        published.await();
        System.out.println("published " + mic.getStreamId() + " at " + mic.getUri());

        // Subscriptions run one member at a time: each user's streams are subscribed and awaited
        // before the loop moves to the next user.
        for (RCRTCRemoteUser user : room.getRemoteUsers()) {
            System.out.println("member: " + user.getUserId());
            Result<Void> subscribed = new Result<>("subscribe");
            rtc.subscribeStreams(user.getStreams(), subscribed);
            subscribed.await();
            for (RCRTCInputStream stream : user.getStreams()) {
                System.out.println("subscribed " + stream.getStreamId() + " (" + stream.getMediaType() + ")");
            }
        }

        // Teardown reverses setup: leave the room and wait for it, uninitialise the engine, then
        // stop the media server.
        Result<Void> left = new Result<>("leave");
        engine.leaveRoom(left);
        left.await();
        System.out.println("left demoRoom");
        engine.unInit();
        mediaServer.stop();
    }

    /** Waits for one engine callback and prints a failure. */
    static class Result<T> implements IRCRTCResultCallback, IRCRTCResultDataCallback<T> {
        /**
         * Released once by whichever callback arrives, success or failure; any later callback only
         * lowers a count that is already zero.
         */
        private final CountDownLatch mDone = new CountDownLatch(1);
        private final String mWhat;
        /**
         * Stays null for the no-data onSuccess and for failures; because it is written before
         * countDown, the thread returning from await sees the value.
         */
        private T mData;

        Result(String what) {
            mWhat = what;
        }

        @Override
        public void onSuccess() {
            mDone.countDown();
        }

        @Override
        public void onSuccess(T data) {
            mData = data;
            mDone.countDown();
        }

        @Override
        public void onFailed(RTCErrorCode errorCode) {
            System.out.println(mWhat + " failed: " + errorCode);
            mDone.countDown();
        }

        T await() throws InterruptedException {
            mDone.await();
            return mData;
        }
    }
}
