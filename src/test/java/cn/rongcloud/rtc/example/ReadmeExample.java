package cn.rongcloud.rtc.example;

import android.content.Context;

import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.mediaserver.LocalMediaServer;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.RongCoreClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

/** The README example: what an app writes to log in, join a room and leave it. Run with -Dtest=ReadmeExample. */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalMediaServer mediaServer = new LocalMediaServer();
        IMLibRTCClient.setMediaServer(mediaServer.start());
        IMLibRTCClient.joinRTCRoomAs("bob", "demoRoom");

        final RCRTCEngine engine = RCRTCEngine.getInstance();
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(2);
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
        engine.joinRoom("demoRoom", new IRCRTCResultDataCallback<RCRTCRoom>() {
            @Override
            public void onSuccess(RCRTCRoom room) {
                System.out.println("joined " + room.getRoomId());
                for (RCRTCRemoteUser user : room.getRemoteUsers()) {
                    System.out.println("member: " + user.getUserId());
                }
                done.countDown();
                engine.leaveRoom(new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        System.out.println("left demoRoom");
                        done.countDown();
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        System.out.println("leave failed: " + errorCode);
                        done.countDown();
                    }
                });
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                System.out.println("join failed: " + errorCode);
                done.countDown();
                done.countDown();
            }
        });
        done.await();
        engine.unInit();
        mediaServer.stop();
    }
}
