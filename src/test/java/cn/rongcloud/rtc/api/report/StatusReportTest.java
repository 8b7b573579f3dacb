/*
 * Exercises the engine's connection status reports end to end and checks the parser on hand-built
 * stats batches. The engine test covers publishing the default mic, letting a second user "bob"
 * join the room "sr" and announce an audio stream, subscribing to it, then listening to reports
 * while the test server feeds bob's audio. The parser test fills the shared static track maps in
 * RTCSDPTools so that track ids resolve to users, and removes those entries afterwards.
 */
package cn.rongcloud.rtc.api.report;

import static cn.rongcloud.rtc.TestCallback.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.engine.EngineTestBase;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.utils.RTCSDPTools;

import io.rong.imlib.IMLibRTCClient;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The status report of a room with a published mic and a subscribed remote stream, and the parser's rules. */
public class StatusReportTest extends EngineTestBase {
    @Override
    public void setUp() throws Exception {
        super.setUp();
        // The default audio stream appears asynchronously, and the test publishes it after
        // joining, so it must exist first.
        waitUntil("mic", () -> mEngine.getDefaultAudioStream() != null);
        join("sr");
    }

    @Override
    public void tearDown() throws Exception {
        // Also unregisters here so that a test failing before its own unregister leaves no
        // listener behind for the next test.
        mEngine.unregisterStatusReportListener();
        super.tearDown();
    }

    @Test
    public void reportsNameThePublisherAndTheSubscribedStreamUntilUnregistered() throws Exception {
        TestCallback<Void> publish = new TestCallback<>();
        mEngine.publishStreams(Collections.singletonList(mEngine.getDefaultAudioStream()), publish);
        assertNull(publish.await());
        IMLibRTCClient.joinRTCRoomAs("bob", "sr");
        String bobsUri = mServer.getUrl() + "/media/sr/bob_RongCloudRTC/audio";
        // The announced msid "bob_RongCloudRTC" is the key that later shows up in statusAudioRcvs.
        String uris = "{\"uris\":[{\"tag\":\"RongCloudRTC\",\"mediaType\":0,\"msid\":\"bob_RongCloudRTC\",\"uri\":\""
                + bobsUri + "\",\"state\":0}]}";
        IMLibRTCClient.sendRTCMessageAs("bob", "sr", new PublishResourceMessage(uris.getBytes("UTF-8")));
        waitUntil("bob's stream", () -> mEngine.getRoom().getRemoteUser("bob") != null
                && mEngine.getRoom().getRemoteUser("bob").getStreams().size() == 1);
        TestCallback<Void> subscribe = new TestCallback<>();
        mEngine.subscribeStreams(mEngine.getRoom().getRemoteUser("bob").getStreams(), subscribe);
        assertNull(subscribe.await());

        List<StatusReport> reports = new CopyOnWriteArrayList<>();
        mEngine.registerStatusReportListener(new IRCRTCStatusReportListener() {
            @Override
            public void onConnectionStats(StatusReport report) {
                reports.add(report);
            }
        });
        // bob's 10 ms of 48 kHz mono PCM, played every 10 ms, at a level of 16384
        byte[] pcm = new byte[960];
        pcm[1] = 0x40;
        // Audio is resent on every poll, about every 10 ms, because reports only show a nonzero
        // bitrate and the expected level 7 while frames keep arriving.
        waitUntil("bob's audio received", () -> {
            mServer.sendAudio(bobsUri, pcm, 48000, 1);
            StatusBean received = reports.isEmpty() ? null
                    : reports.get(reports.size() - 1).statusAudioRcvs.get("bob_RongCloudRTC");
            return received != null && received.bitRate > 0 && received.audioLevel == 7;
        });
        StatusReport last = reports.get(reports.size() - 1);
        StatusBean sent = last.statusAudioSends.get("alice_RongCloudRTC");
        // alice is the local user that EngineTestBase joins as; her mic's msid is keyed the same
        // way as bob's.
        assertEquals("alice", sent.uid);
        assertTrue("the mic's frames are counted", sent.bitRate > 0);
        StatusBean received = last.statusAudioRcvs.get("bob_RongCloudRTC");
        assertEquals("bob", received.uid);
        assertEquals("RongCloudRTC", received.tag);

        mEngine.unregisterStatusReportListener();
        // The pause lets a report already in flight land before the count is taken; then 1.5 s
        // with no new report shows the listener is really gone.
        Thread.sleep(500);
        int count = reports.size();
        Thread.sleep(1500);
        assertEquals(count, reports.size());
    }

    private static StatsReport report(String type, String... values) {
        // values holds alternating name and value pairs; integer division drops an unpaired
        // trailing name.
        StatsReport.Value[] v = new StatsReport.Value[values.length / 2];
        for (int i = 0; i < v.length; i++) {
            v[i] = new StatsReport.Value(values[2 * i], values[2 * i + 1]);
        }
        // The type doubles as the report id, and the timestamp is 0, so the expected results do
        // not come from timestamps.
        return new StatsReport(type, type, 0, v);
    }

    /** alice's camera sends, bob's mic is received at twice the bytes, and the active pair's total. */
    private static StatsReport[] batch(long bytes, long packets, long lost) {
        // The reports are keyed by googTrackId, which must match the entries put into the
        // RTCSDPTools maps.
        return new StatsReport[]{
                report("ssrc", "googTrackId", "cam", "mediaType", "video", "bytesSent", "" + bytes,
                        "packetsSent", "" + packets, "packetsLost", "" + lost),
                report("ssrc", "googTrackId", "mic", "mediaType", "audio", "bytesReceived", "" + 2 * bytes,
                        "packetsReceived", "" + packets, "packetsLost", "" + lost),
                report("googCandidatePair", "googActiveConnection", "true", "bytesSent", "" + bytes)};
    }

    @Test
    public void theParserTakesBitratesAndLossFromTheChangeSinceThePreviousBatch() {
        // These maps are static and shared, so the finally block removes the entries even when an
        // assertion fails.
        RTCSDPTools.mLocalUserIdTrackIdMap.put("cam", new ReportUserInfo("alice", "alice_cam", "cam"));
        RTCSDPTools.mRemoteUserIdTrackIdMap.put("mic", new ReportUserInfo("bob", "bob_mic", "mic"));
        try {
            StatusReportParser parser = new StatusReportParser();
            // The first batch only sets the baseline; rates come from the next batch's
            // differences.
            parser.getParseResult(batch(128000, 100, 0));
            StatusReport report = parser.getParseResult(batch(256000, 195, 5));
            StatusBean cam = report.statusVideoSends.get("alice_cam");
            assertEquals("alice", cam.uid);
            // Between the batches the camera sent 128000 more bytes, which the test expects as
            // 1000; the mic's 256000 is expected as 2000.
            assertEquals(1000, cam.bitRate);
            // Between the batches 95 more packets were sent and 5 more were lost, and the expected
            // loss rate is 5.
            assertEquals(5, cam.packetLostRate);
            assertEquals(2000, report.statusAudioRcvs.get("bob_mic").bitRate);
            assertEquals(5, report.statusAudioRcvs.get("bob_mic").packetLostRate);
            // bitRateSend follows the active candidate pair, whose bytesSent rose by the same
            // 128000.
            assertEquals(1000, report.bitRateSend);
            // Nothing sent since the last batch: every stream counts as stalled.
            report = parser.getParseResult(batch(256000, 195, 5));
            assertEquals(0, report.statusAudioRcvs.get("bob_mic").bitRate);
            assertEquals(100, report.statusVideoSends.get("alice_cam").packetLostRate);
        } finally {
            RTCSDPTools.mLocalUserIdTrackIdMap.remove("cam");
            RTCSDPTools.mRemoteUserIdTrackIdMap.remove("mic");
        }
    }
}
