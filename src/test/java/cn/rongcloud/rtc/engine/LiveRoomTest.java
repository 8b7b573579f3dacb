/*
 * Tests live rooms: publishing live streams and the live URL and mix that result, switching
 * between broadcaster and audience, an audience seeing each change of the live mix, the mix config
 * following the audio quality, checks of room type and media type, and an audience's CDN stream
 * being muted, resized, unmuted when pull-safe, and subscribed by live URL. The helpers join with
 * a room type and role, publish live streams, bridge RCRTCLiveCallback to TestCallback, set up a
 * host's CDN data before joining as audience, and read the live mix from the IM server. Several
 * tests cast to the engine's implementation classes to inspect the CDN stream, the player and the
 * mix.
 */
package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.TestCallback.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.TestCallback;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.callback.IRCRTCSwitchRoleDataCallback;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCAttributeType;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCCDNInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.media.player.api.ImplPlayer;
import cn.rongcloud.rtc.plugin.player.IPlayerPrepareListener;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.model.RTCStatusDate;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Live rooms: live publish, the audience, subscribeLiveStream, role switch. */
public class LiveRoomTest extends EngineTestBase {
    /**
     * The cast lets tests reach the implementation's CDN stream, live streams and local user.
     */
    private RCRoomImpl join(String roomId, RCRTCRoomType type, RCRTCLiveRole role) throws InterruptedException {
        return (RCRoomImpl) join(roomId, RCRTCRoomConfig.Builder.create().setRoomType(type).setLiveRole(role).build());
    }

    /**
     * Returns the callback, so tests can read the live info or the error.
     */
    private TestCallback<RCRTCLiveInfo> publishLive(RCRTCOutputStream stream) throws InterruptedException {
        TestCallback<RCRTCLiveInfo> callback = new TestCallback<>();
        mEngine.publishLiveStreams(Collections.singletonList(stream), callback);
        callback.await();
        return callback;
    }

    /** Subscribes the live URL; returns the error, or null once the audio stream arrived. */
    private RTCErrorCode subscribeLive(String liveUrl, RCRTCAVStreamType type, final List<RCRTCInputStream> got)
            throws InterruptedException {
        final TestCallback<Void> callback = new TestCallback<>();
        mEngine.subscribeLiveStream(liveUrl, type, new RCRTCLiveCallback() {
            // Success is reported only when the audio stream arrives; onSuccess and the video
            // stream are ignored.
            public void onSuccess() {
            }

            public void onVideoStreamReceived(RCRTCVideoInputStream stream) {
            }

            public void onAudioStreamReceived(RCRTCAudioInputStream stream) {
                got.add(stream);
                // The received audio stream goes to got before the callback completes, so the
                // caller can inspect it right after await.
                callback.onSuccess();
            }

            public void onFailed(RTCErrorCode errorCode) {
                callback.onFailed(errorCode);
            }
        });
        return callback.await();
    }

    /** The host's room offers its CDN stream on the media server; alice joins it as audience. */
    private RCRoomImpl joinAudienceOfTheHostsCDN(String roomId, RCRTCRoomType type, boolean pullSafe) throws InterruptedException {
        // The host makes the room exist on the IM side before its CDN data is set.
        IMLibRTCClient.joinRTCRoomAs("host", roomId);
        // The CDN entry points at the media server's /cdn/ path for the room; pullSafe sets its
        // pull_safe flag, true for live5 and false elsewhere.
        IMLibRTCClient.setRTCRoomDataAs(roomId, new RTCStatusDate("cdn_uris", "[{\"url\":\"" + mServer.getUrl() + "/cdn/"
                + roomId + "\",\"enableInnerCDN\":true,\"pull_safe\":" + pullSafe + "}]"));
        RCRoomImpl room = join(roomId, type, RCRTCLiveRole.AUDIENCE);
        // Both the audience state and the CDN stream come after the join succeeds, so both are
        // awaited.
        waitUntil("audience with CDN", () -> mEngine.getCurrentState() == mEngine.mAudienceState
                && room.getCDNStream() != null);
        return room;
    }

    /**
     * switchToBroadcaster needs the switch-role callback type; a kick is turned into an
     * ILLEGALSTATE failure so await returns it.
     */
    static class SwitchCallback extends TestCallback<RCRTCLiveInfo> implements IRCRTCSwitchRoleDataCallback<RCRTCLiveInfo> {
        public void onKicked() {
            onFailed(RTCErrorCode.ILLEGALSTATE);
        }
    }

    @Test
    public void broadcasterPublishesLiveThenSwitchesToAudienceAndBack() throws Exception {
        IMLibRTCClient.joinRTCRoomAs("host", "live1");
        RCRoomImpl room = join("live1", RCRTCRoomType.LIVE_AUDIO, RCRTCLiveRole.BROADCASTER);
        TestCallback<RCRTCLiveInfo> published = publishLive(mEngine.getDefaultAudioStream());
        assertNull(published.error);
        String liveUrl = published.data.getLiveUrl();
        // The live URL is the media server's URL, then /live/, then the room id.
        assertEquals(mServer.getUrl() + "/live/live1", liveUrl);
        // The CDN info is inner data: an app attribute of its name does not replace it.
        IMLibRTCClient.setRTCRoomDataAs("live1", new RTCStatusDate("cdn_uris", "[{\"url\":\"cdn\",\"enableInnerCDN\":true}]"));
        TestCallback<Void> attribute = new TestCallback<>();
        mEngine.setAttributeValue("live1", RCAttributeType.ROOM, "cdn_uris", "[{\"url\":\"app\",\"enableInnerCDN\":true}]",
                null, attribute);
        assertNull(attribute.await());

        TestCallback<Void> toAudience = new TestCallback<>();
        // Switching to audience keeps the same room object and later brings the CDN stream.
        room.getLocalUser().switchToAudience(toAudience);
        assertNull(toAudience.await());
        waitUntil("audience", () -> mEngine.getCurrentState() == mEngine.mAudienceState);
        assertEquals(room, mEngine.getRoom());
        waitUntil("CDN stream", () -> room.getCDNStream() != null);
        assertEquals("cdn", ((RCRTCCDNInputStreamImpl) room.getCDNStream()).getCDNServer());

        SwitchCallback toBroadcaster = new SwitchCallback();
        // Back to broadcaster with the audio stream: the same live URL, the in-room state and the
        // BROADCASTER role.
        room.getLocalUser().switchToBroadcaster(Collections.<RCRTCOutputStream>singletonList(mEngine.getDefaultAudioStream()),
                toBroadcaster);
        assertNull(toBroadcaster.await());
        assertEquals(liveUrl, toBroadcaster.data.getLiveUrl());
        assertEquals(mEngine.mInRoomState, mEngine.getCurrentState());
        assertEquals("BROADCASTER", room.getLocalUser().getRole());
    }

    @Test
    public void anAudienceThatJoinedFirstHearsEachChangeOfTheLiveMix() throws Exception {
        // The audience joins before any mix exists, so each mix change below arrives as a publish
        // or unpublish.
        RCRoomImpl room = join("show-9", RCRTCRoomType.LIVE_AUDIO_VIDEO, RCRTCLiveRole.AUDIENCE);
        BlockingQueue<String> changes = new LinkedBlockingQueue<>();
        room.registerRoomListener(new IRCRTCRoomEventsListener() {
            @Override
            public void onRemoteUserPublishResource(RCRTCRemoteUser user, List<RCRTCInputStream> streams) {
                // Only the first stream's media type is recorded; each change here adds or removes
                // one stream.
                changes.add("published " + streams.get(0).getMediaType());
            }

            @Override
            public void onRemoteUserUnpublishResource(RCRTCRemoteUser user, List<RCRTCInputStream> streams) {
                changes.add("unpublished " + streams.get(0).getMediaType());
            }
        });
        // The media server's live mix after a broadcaster published audio, then video as well, then no video.
        String audio = "{\"tag\":\"RongCloudRTC\",\"mediaType\":0,\"msid\":\"show-9_RongCloudRTC\",\"uri\":\"a\"}";
        IMLibRTCClient.setRTCRoomDataAs("show-9", new RTCStatusDate("mcu_uris", "[" + audio + "]"));
        assertEquals("published AUDIO", changes.poll(5, TimeUnit.SECONDS));
        // replace(":0", ":1") makes a copy with mediaType 1, as ":0" occurs once in the audio
        // entry, so the mix becomes audio plus video.
        IMLibRTCClient.setRTCRoomDataAs("show-9", new RTCStatusDate("mcu_uris", "[" + audio + "," + audio.replace(":0", ":1") + "]"));
        assertEquals("published VIDEO", changes.poll(5, TimeUnit.SECONDS));
        assertEquals(2, room.getLiveStreams().size());
        IMLibRTCClient.setRTCRoomDataAs("show-9", new RTCStatusDate("mcu_uris", "[" + audio + "]"));
        // Dropping the video entry from the mix is reported as an unpublish of VIDEO, leaving one
        // live stream.
        assertEquals("unpublished VIDEO", changes.poll(5, TimeUnit.SECONDS));
        assertEquals(1, room.getLiveStreams().size());
    }

    @Test
    public void theLiveMixOffersWhatTheBroadcasterStillPublishes() throws Exception {
        join("show-10", RCRTCRoomType.LIVE_AUDIO_VIDEO, RCRTCLiveRole.BROADCASTER);
        assertNull(publishLive(mEngine.getDefaultAudioStream()).error);
        // Each stream is published separately; the mix then holds a video entry.
        assertNull(publishLive(mEngine.getDefaultVideoStream()).error);
        assertTrue(liveMix("show-10").contains("\"mediaType\":1"));
        TestCallback<Void> unpublished = new TestCallback<>();
        mEngine.unpublishLiveStreams(Collections.<RCRTCOutputStream>singletonList(mEngine.getDefaultVideoStream()), unpublished);
        assertNull(unpublished.await());
        String mix = liveMix("show-10");
        // After the video is unpublished the mix keeps the audio entry only.
        assertTrue(mix.contains("\"mediaType\":0") && !mix.contains("\"mediaType\":1"));
    }

    @Test
    public void aBroadcasterPublishingLiveSendsItsAudioQualityToTheLiveMix() throws Exception {
        join("show-11", RCRTCRoomType.LIVE_AUDIO, RCRTCLiveRole.BROADCASTER);
        assertNull(publishLive(mEngine.getDefaultAudioStream()).error);
        ((RCMicOutputStreamImpl) mEngine.getDefaultAudioStream()).setAudioQuality(RCRTCParamsType.AudioQuality.MUSIC,
                RCRTCParamsType.AudioScenario.DEFAULT);
        // Setting MUSIC quality after the live publish is expected to update the media server's
        // mix config for the room with bitrate 64.
        waitUntil("mix config", () -> String.valueOf(mServer.getMixConfig("show-11")).contains("\"bitrate\":64"));
    }

    /** The room's live mix ("mcu_uris") as the IM server holds it. */
    private static String liveMix(String roomId) throws InterruptedException {
        BlockingQueue<String> mix = new LinkedBlockingQueue<>();
        // onError adds nothing, so poll returns null after five seconds; a missing key gives the
        // string "null".
        IMLibRTCClient.getInstance().getRTCRoomData(roomId, new IRongCoreCallback.ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> data) {
                mix.add(String.valueOf(data.get("mcu_uris")));
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
            }
        });
        return mix.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void liveStreamsNeedALiveRoomAndItsMediaType() throws Exception {
        // The default streams exist only some time after init, so they are awaited before use.
        waitUntil("streams", () -> mEngine.getDefaultAudioStream() != null);
        TestCallback<RCRTCLiveInfo> noRoom = new TestCallback<>();
        // Outside a room both publishing and unpublishing default live streams fail with
        // ILLEGALSTATE.
        mEngine.publishDefaultLiveStreams(Collections.<RCRTCOutputStream>singletonList(mEngine.getDefaultAudioStream()), noRoom);
        assertEquals(RTCErrorCode.ILLEGALSTATE, noRoom.await());
        TestCallback<Void> noRoomUnpublish = new TestCallback<>();
        mEngine.unpublishDefaultLiveStreams(Collections.<RCRTCOutputStream>singletonList(mEngine.getDefaultAudioStream()),
                noRoomUnpublish);
        assertEquals(RTCErrorCode.ILLEGALSTATE, noRoomUnpublish.await());
        join("meeting1", RCRTCRoomType.MEETING, RCRTCLiveRole.BROADCASTER);
        // A meeting room refuses the live publish and the switch to audience, and the engine stays
        // in the in-room state.
        assertEquals(RTCErrorCode.ILLEGALSTATE, publishLive(mEngine.getDefaultAudioStream()).error);
        TestCallback<Void> toAudience = new TestCallback<>();
        ((RCRoomImpl) mEngine.getRoom()).getLocalUser().switchToAudience(toAudience);
        assertEquals(RTCErrorCode.ILLEGALSTATE, toAudience.await());
        waitUntil("in room", () -> mEngine.getCurrentState() == mEngine.mInRoomState);
        leave();
        join("live2", RCRTCRoomType.LIVE_AUDIO, RCRTCLiveRole.BROADCASTER);
        // An audio-only live room refuses a video stream with a parameter error.
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, publishLive(mEngine.getDefaultVideoStream()).error);
    }

    @Test
    public void theAudienceMutesAndResizesTheCDNStreamItWatches() throws Exception {
        RCRTCCDNInputStream cdn = joinAudienceOfTheHostsCDN("live4", RCRTCRoomType.LIVE_AUDIO_VIDEO, false).getCDNStream();
        TestCallback<Void> muted = new TestCallback<>();
        // Muting before subscribing is a parameter error.
        cdn.mute(true, muted);
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, muted.await());

        TestCallback<Void> subscribed = new TestCallback<>();
        mEngine.subscribeStreams(Collections.singletonList(cdn), subscribed);
        assertNull(subscribed.await());
        // The engine's player is cast to check whether it is playing.
        ImplPlayer player = (ImplPlayer) mEngine.mPlayer;
        assertTrue(player.isPlaying());
        muted = new TestCallback<>();
        cdn.mute(true, muted);
        assertNull(muted.await());
        assertFalse(player.isPlaying());
        TestCallback<Void> unmuted = new TestCallback<>();
        cdn.mute(false, unmuted);
        assertNull(unmuted.await());
        assertTrue(player.isPlaying());

        TestCallback<Void> resized = new TestCallback<>();
        // Resizing changes the player's URL: 360 by 640 at 15 fps gives the query
        // w=360&h=640&fps=15.
        cdn.setVideoConfig(RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_360_640, RCRTCParamsType.RCRTCVideoFps.FPS_15,
                resized);
        assertNull(resized.await());
        assertEquals("rtmp://127.0.0.1/live/live4?w=360&h=640&fps=15", player.getUrl());
    }

    @Test
    public void unmutingAPullSafeCDNStreamPlaysTheAddressFetchedForIt() throws Exception {
        RCRTCCDNInputStream cdn = joinAudienceOfTheHostsCDN("live5", RCRTCRoomType.LIVE_AUDIO_VIDEO, true).getCDNStream();
        List<String> restored = new CopyOnWriteArrayList<>();
        // Replaced before subscribing, so each restore the player gets is recorded with its URL.
        mEngine.mPlayer = new ImplPlayer() {
            @Override
            public void restore(String url, IPlayerPrepareListener listener) {
                restored.add(url);
                super.restore(url, listener);
            }
        };
        TestCallback<Void> subscribed = new TestCallback<>();
        mEngine.subscribeStreams(Collections.singletonList(cdn), subscribed);
        assertNull(subscribed.await());
        TestCallback<Void> muted = new TestCallback<>();
        cdn.mute(true, muted);
        assertNull(muted.await());
        TestCallback<Void> unmuted = new TestCallback<>();
        cdn.mute(false, unmuted);
        assertNull(unmuted.await());
        // With pull_safe true, unmuting restores the player once, with the address fetched for the
        // stream.
        assertEquals(Collections.singletonList("rtmp://127.0.0.1/live/live5"), restored);
    }

    @Test
    public void audienceJoinsWithoutMembershipAndReceivesTheLiveAudio() throws Exception {
        RCRoomImpl room = joinAudienceOfTheHostsCDN("live3", RCRTCRoomType.LIVE_AUDIO, false);
        // An audience is not a member, so the host is not listed as a remote user.
        assertTrue(room.getRemoteUsers().isEmpty());

        List<RCRTCInputStream> got = new java.util.ArrayList<>();
        // A null stream type is a parameter error; the audio type delivers a stream whose track id
        // is set and whose user id is the room id.
        assertEquals(RTCErrorCode.RongRTCCodeParameterError, subscribeLive(mServer.getUrl() + "/live/live3", null, got));
        assertNull(subscribeLive(mServer.getUrl() + "/live/live3", RCRTCAVStreamType.AUDIO, got));
        assertNotNull(((RCStreamImpl) got.get(0)).getTrackId());
        assertEquals("live3", ((RCStreamImpl) got.get(0)).getUserId());

        TestCallback<Void> unsubscribe = new TestCallback<>();
        // Unsubscribes the live URL that was subscribed above.
        mEngine.unsubscribeLiveStream(mServer.getUrl() + "/live/live3", unsubscribe);
        assertNull(unsubscribe.await());
    }
}
