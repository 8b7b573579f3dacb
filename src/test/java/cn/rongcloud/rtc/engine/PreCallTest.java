/*
 * Tests the two checks an app can run before joining a room: the network probe, which echoes the
 * microphone through the local media server, and the echo test, which plays the microphone back
 * after a delay. setUp installs a fake microphone that fills every read with mSample and a speaker
 * listener that records when played buffers begin with 1234. It logs in alice but never starts the
 * engine, so each test must call start with its own config, which waits for the idle state before
 * any probe or echo call. The probe listener collects every stats report and releases a one-shot
 * latch on the first failure.
 */
package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.TestCallback.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.probe.IRCRTCProbeTestListener;
import cn.rongcloud.rtc.api.report.StatusBean;
import cn.rongcloud.rtc.api.report.StatusReport;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.mediaserver.LocalMediaServer;

import io.rong.imlib.RongCoreClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The tests an app runs before a call, outside a room: the network probe and the echo test. */
public class PreCallTest extends EngineTestBase {
    /**
     * Counts reads of the fake microphone; the disabled-microphone test expects it to stay at
     * zero.
     */
    private final AtomicInteger mReads = new AtomicInteger();
    /**
     * Volatile because the audio thread reads it while a test thread changes it; the default 1234
     * matches the value the speaker listener looks for.
     */
    private volatile short mSample = 1234;
    private final List<StatusReport> mProbeStats = new CopyOnWriteArrayList<>();
    /**
     * Count of one, so only the first onProbeFailed releases the await; further countDown calls
     * change nothing.
     */
    private final CountDownLatch mProbeFailed = new CountDownLatch(1);
    private volatile RTCErrorCode mProbeError;
    private final IRCRTCProbeTestListener mProbeListener = new IRCRTCProbeTestListener() {
        @Override
        public void onProbeStats(StatusReport report) {
            // Reports arrive off the test thread, and the copy-on-write list lets the test read
            // size and last element without locking.
            mProbeStats.add(report);
        }

        @Override
        public void onProbeCompleted() {
        }

        @Override
        public void onProbeFailed(RTCErrorCode errorCode) {
            mProbeError = errorCode;
            mProbeFailed.countDown();
        }
    };
    private final List<Long> mPlayed = new CopyOnWriteArrayList<>();
    /**
     * Reads the first 16-bit sample as little-endian; buffers that start with any other value are
     * not recorded, so only playback of the default microphone sample counts.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener mSpeaker = (track, data, format) -> {
        if (ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(0) == 1234) {
            mPlayed.add(System.currentTimeMillis());
        }
    };

    /** No engine init here: each test starts the engine with its own config. */
    @Override
    public void setUp() throws Exception {
        // The microphone hears a steady 1234 unless a test says otherwise.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                mReads.incrementAndGet();
                // i + 1 < size writes only whole shorts: with size 5 it writes at 0 and 2 and
                // leaves byte 4 as it was, yet still reports all 5 bytes read.
                for (int i = 0; i + 1 < size; i += 2) {
                    // Absolute putShort, so the buffer position is not moved.
                    buffer.order(ByteOrder.LITTLE_ENDIAN).putShort(i, mSample);
                }
                return size;
            }
        });
        // The listener is registered on the static shadow, so tearDown removes it before the next
        // test.
        ShadowAudioTrack.addAudioDataListener(mSpeaker);
        mServer = new LocalMediaServer();
        RongCoreClient.init(RuntimeEnvironment.getApplication(), "appKey");
        login("alice");
    }

    @Override
    public void tearDown() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(mSpeaker);
        super.tearDown();
    }

    private void start(RCRTCConfig config) throws Exception {
        init(config);
        waitUntil("idle", () -> mEngine.getCurrentState() == mEngine.mIdleState);
    }

    /**
     * Takes the newest report and picks its send or receive map by the flag, keyed by the probe
     * stream id "alice_probe"; it fails on an empty list, so callers first wait for a report.
     */
    private StatusBean lastProbe(boolean sent) {
        StatusReport report = mProbeStats.get(mProbeStats.size() - 1);
        return (sent ? report.statusAudioSends : report.statusAudioRcvs).get("alice_probe");
    }

    private void startProbe() throws Exception {
        start(RCRTCConfig.Builder.create().build());
        mEngine.setRTCProbeTestListener(mProbeListener);
        TestCallback<Void> start = new TestCallback<>();
        mEngine.startRTCProbeTest(start);
        // TestCallback.await yields null on success and the error code otherwise.
        assertNull(start.await());
    }

    @Test
    public void theProbeSendsTheMicrophoneToTheEchoAndReportsWhatCameBackUntilStopped() throws Exception {
        // Silence first, so the first report must show audio level 0 while still carrying a
        // positive bitrate.
        mSample = 0;
        startProbe();
        waitUntil("silence echoed", () -> !mProbeStats.isEmpty());
        StatusBean sent = mProbeStats.get(0).statusAudioSends.get("alice_probe");
        assertTrue(sent.bitRate > 0);
        assertEquals(0, sent.audioLevel);
        // The echo returns what was sent, so the received bitrate equals the sent one.
        assertEquals(sent.bitRate, mProbeStats.get(0).statusAudioRcvs.get("alice_probe").bitRate);
        mSample = 30000;
        // A sample of 30000 is expected to drive both the sent and the echoed level to 9.
        waitUntil("loud", () -> lastProbe(true).audioLevel == 9 && lastProbe(false).audioLevel == 9);
        TestCallback<Void> stop = new TestCallback<>();
        mEngine.stopRTCProbeTest(stop);
        assertNull(stop.await());
        TestCallback<Void> stopAgain = new TestCallback<>();
        mEngine.stopRTCProbeTest(stopAgain);
        // Once stopped, a second stop is refused with ILLEGALSTATE.
        assertEquals(RTCErrorCode.ILLEGALSTATE, stopAgain.await());
    }

    @Test
    public void aFailingEchoEndsTheProbeWithTheServersError() throws Exception {
        startProbe();
        // The server's next reply carries this error code, which should reach onProbeFailed
        // unchanged.
        mServer.failNext(RTCErrorCode.RongRTCCodeTokenExpired.getValue());
        assertTrue(mProbeFailed.await(5, TimeUnit.SECONDS));
        assertEquals(RTCErrorCode.RongRTCCodeTokenExpired, mProbeError);
        TestCallback<Void> stop = new TestCallback<>();
        mEngine.stopRTCProbeTest(stop);
        // The failure already ended the probe, so stop has nothing to stop.
        assertEquals(RTCErrorCode.ILLEGALSTATE, stop.await());
    }

    @Test
    public void theEchoTestPlaysTheMicrophoneBackAfterTheDelayUntilStopped() throws Exception {
        start(RCRTCConfig.Builder.create().build());
        long start = System.currentTimeMillis();
        mEngine.startEchoTest(1);
        waitUntil("played back", () -> !mPlayed.isEmpty());
        // startEchoTest(1) delays playback by one second; 900 ms leaves 100 ms slack for timing.
        assertTrue(mPlayed.get(0) - start >= 900);
        mEngine.stopEchoTest();
        // The first pause lets buffers already in flight finish; the second must add nothing,
        // proving playback stopped.
        Thread.sleep(300);
        int count = mPlayed.size();
        Thread.sleep(300);
        assertEquals(count, mPlayed.size());
    }

    @Test
    public void theEchoTestDoesNothingWhenTheConfigDisablesTheMicrophone() throws Exception {
        start(RCRTCConfig.Builder.create().enableMicrophone(false).build());
        mEngine.startEchoTest(0);
        Thread.sleep(500);
        // Zero reads shows the microphone was never opened when the config disables it.
        assertEquals(0, mReads.get());
        assertTrue(mPlayed.isEmpty());
    }
}
