/*
 * Shared fixture for the engine tests. Before each test a fresh local media server starts, the IM
 * client is initialized, alice logs in and the singleton engine is initialized and pointed at the
 * server's URL. After each test the listener is removed, any remaining room is left, the engine is
 * uninitialized and awaited in its uninit state, and the server stops, so the next test starts
 * from the same state. The helpers wrap asynchronous engine and IM calls in awaited callbacks, and
 * recordEngineEvents turns engine listener calls into strings in mEngineEvents.
 */
package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.TestCallback.waitUntil;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.mediaserver.LocalMediaServer;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.RongCoreClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The engine set-up the engine tests share: alice logged in, the engine started on a local media server. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    /**
     * The singleton engine, shared by every test; tearDown must bring it back to its uninit state.
     */
    protected final RTCEngineImpl mEngine = RTCEngineImpl.getInstance();
    protected LocalMediaServer mServer;
    // "event arguments", as the engine event listener got them (recordEngineEvents)
    protected final BlockingQueue<String> mEngineEvents = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        // A new media server for each test; its URL is only known after start().
        mServer = new LocalMediaServer();
        RongCoreClient.init(RuntimeEnvironment.getApplication(), "appKey");
        login("alice");
        init(RCRTCConfig.Builder.create().build());
    }

    @After
    public void tearDown() throws Exception {
        // Removed first, so events raised while tearing down are not recorded.
        mEngine.unregisterEventListener();
        // leave() asserts success, so it runs only while a room remains.
        if (mEngine.getRoom() != null) {
            leave();
        }
        mEngine.unInit();
        waitUntil("uninit", () -> mEngine.getCurrentState() == mEngine.mUnInitState);
        mServer.stop();
    }

    /** Starts the engine with the config, on the local media server. */
    protected void init(RCRTCConfig config) throws Exception {
        mEngine.init(RuntimeEnvironment.getApplication(), config);
        // The server starts here and the engine is given its URL.
        mEngine.setMediaServerUrl(mServer.start());
    }

    /** Every engine event from now on goes to mEngineEvents. */
    protected void recordEngineEvents() {
        // A dynamic proxy records each listener call as its method name followed by its arguments,
        // for example "onKicked room4 IM_DISCONNECTED".
        mEngine.registerEventListener((IRCRTCEngineEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IRCRTCEngineEventListener.class}, (proxy, method, args) -> {
                    StringBuilder event = new StringBuilder(method.getName());
                    for (Object arg : args) {
                        event.append(' ').append(arg);
                    }
                    mEngineEvents.add(event.toString());
                    // null is the result of every listener call, which suits their void methods.
                    return null;
                }));
    }

    /**
     * null after five seconds without an event, which fails the assertEquals reading it.
     */
    protected String nextEngineEvent() throws InterruptedException {
        return mEngineEvents.poll(5, TimeUnit.SECONDS);
    }

    protected static void login(String userId) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        // onError does nothing; a failed connect shows as the latch timing out.
        RongCoreClient.connect(userId, new IRongCoreCallback.ConnectCallback() {
            @Override
            public void onSuccess(String id) {
                latch.countDown();
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
            }
        });
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    protected RCRTCRoom join(String roomId) throws InterruptedException {
        TestCallback<RCRTCRoom> callback = new TestCallback<>();
        mEngine.joinRoom(roomId, callback);
        // Asserts the join succeeded and returns the room from the callback.
        assertNull(callback.await());
        return callback.data;
    }

    protected RCRTCRoom join(String roomId, RCRTCRoomConfig config) throws InterruptedException {
        TestCallback<RCRTCRoom> callback = new TestCallback<>();
        mEngine.joinRoom(roomId, config, callback);
        assertNull(callback.await());
        return callback.data;
    }

    protected void leave() throws InterruptedException {
        TestCallback<Void> callback = new TestCallback<>();
        mEngine.leaveRoom(callback);
        assertNull(callback.await());
        // Besides the success callback, waits for the engine to report the idle state.
        waitUntil("idle", () -> mEngine.getCurrentState() == mEngine.mIdleState);
    }
}
