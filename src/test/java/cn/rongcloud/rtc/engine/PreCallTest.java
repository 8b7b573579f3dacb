package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.TestCallback.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.probe.IRCRTCProbeTestListener;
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
import java.util.concurrent.atomic.AtomicInteger;

/** The tests an app runs before a call, outside a room: the network probe and the echo test. */
public class PreCallTest extends EngineTestBase {
    private final AtomicInteger mReads = new AtomicInteger();
    private final List<Long> mPlayed = new CopyOnWriteArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener mSpeaker = (track, data, format) -> {
        if (ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(0) == 1234) {
            mPlayed.add(System.currentTimeMillis());
        }
    };

    /** No engine init here: each test starts the engine with its own config. */
    @Override
    public void setUp() throws Exception {
        // The microphone hears a steady 1234.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                mReads.incrementAndGet();
                for (int i = 0; i + 1 < size; i += 2) {
                    buffer.order(ByteOrder.LITTLE_ENDIAN).putShort(i, (short) 1234);
                }
                return size;
            }
        });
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

    @Test
    public void theProbeReportsItsEchoedTrackUntilStoppedAndRefusesASecondStop() throws Exception {
        start(RCRTCConfig.Builder.create().build());
        List<StatusReport> stats = new CopyOnWriteArrayList<>();
        mEngine.setRTCProbeTestListener(new IRCRTCProbeTestListener() {
            @Override
            public void onProbeStats(StatusReport report) {
                stats.add(report);
            }

            @Override
            public void onProbeCompleted() {
            }

            @Override
            public void onProbeFailed(RTCErrorCode errorCode) {
            }
        });
        TestCallback<Void> start = new TestCallback<>();
        mEngine.startRTCProbeTest(start);
        assertNull(start.await());
        waitUntil("probe stats", () -> !stats.isEmpty());
        // 50 packets of 160 bytes a second come back: 62 kbit/s.
        assertEquals(62, stats.get(0).statusAudioRcvs.get("alice_probe").bitRate);
        TestCallback<Void> stop = new TestCallback<>();
        mEngine.stopRTCProbeTest(stop);
        assertNull(stop.await());
        TestCallback<Void> stopAgain = new TestCallback<>();
        mEngine.stopRTCProbeTest(stopAgain);
        assertEquals(RTCErrorCode.ILLEGALSTATE, stopAgain.await());
    }

    @Test
    public void theEchoTestPlaysTheMicrophoneBackAfterTheDelayUntilStopped() throws Exception {
        start(RCRTCConfig.Builder.create().build());
        long start = System.currentTimeMillis();
        mEngine.startEchoTest(1);
        waitUntil("played back", () -> !mPlayed.isEmpty());
        assertTrue(mPlayed.get(0) - start >= 900);
        mEngine.stopEchoTest();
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
        assertEquals(0, mReads.get());
        assertTrue(mPlayed.isEmpty());
    }
}
