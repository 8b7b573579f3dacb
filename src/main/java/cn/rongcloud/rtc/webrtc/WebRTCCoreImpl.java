/*
 * Implements the media layer over a text SDP exchanged through SignalManager: each renegotiation
 * writes an offer from the publish and subscribe lists, and applyAnswer keeps the map of remote
 * tracks in line with the uris the answer sends. Each track made here gets a TrackCounter that
 * records what passes through it. A once-a-second timer turns those counters into legacy stats for
 * the tracks that the RTCSDPTools maps name. A separate network probe posts microphone audio to an
 * echo endpoint each second and reports the same kind of stats to the probe listener. Caller
 * threads, signaling callbacks, timers and capture share this state, so the maps are concurrent
 * and state changes run under this object's lock.
 */
package cn.rongcloud.rtc.webrtc;

import android.util.Base64;
import android.util.Pair;

import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.probe.IRCRTCProbeTestListener;
import cn.rongcloud.rtc.api.report.ReportUserInfo;
import cn.rongcloud.rtc.api.report.StatusReportParser;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCLiveInfoImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.core.audio.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.proxy.message.messagebeans.ExchangeSDPDataResult;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.SubscribeLiveDataResult;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RTCSDPTools;
import cn.rongcloud.rtc.utils.ReportUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The peer connection engine. Its SDP is plain text, one line per track:
 * offer "a=pub:&lt;audio|video&gt; &lt;streamId&gt; &lt;trackId&gt; &lt;tag&gt;" per published stream and
 * "a=sub:&lt;audio|video&gt; &lt;streamId&gt; &lt;uri&gt;" per subscribed stream; the answer names the tracks the
 * server takes ("a=recv:&lt;trackId&gt;") and the uris it sends ("a=send:&lt;uri&gt;"). A remote track is
 * created for each subscribed uri the answer sends, receives that uri and is handed to the engine (2060).
 */
public class WebRTCCoreImpl implements IWebRTCCore {
    private static final String TAG = "WebRTCCoreImpl";
    /**
     * The number of successful echo reports after which the probe completes on its own.
     */
    private static final int PROBE_SECONDS = 30;

    // streamId|mediaType of a subscribed remote stream ("live:" + that for the live mix) -> its track
    private final Map<String, MediaStreamTrack> mRemoteTracks = new ConcurrentHashMap<>();
    /**
     * Raised on every createOffer, under the lock, so each offer carries a higher o= session
     * version than the one before.
     */
    private int mSdpVersion;
    private volatile IRCRTCProbeTestListener mProbeTestListener;
    private volatile IRCRTCStatusReportListener mStatusReportListener;
    /**
     * Read when an audio track is created, so a change affects only tracks made afterwards.
     */
    private volatile MediaConstraints mAudioConstraints;
    private volatile boolean mEarphoneOn;
    // What passed through each track this core made, by track id: the source of its statistics.
    private final Map<String, TrackCounter> mCounters = new ConcurrentHashMap<>();
    /**
     * Used only by reportStats, which runs only on the stats timer thread.
     */
    private final StatusReportParser mParser = new StatusReportParser();
    /**
     * Non-null exactly while a status listener is set.
     */
    private Timer mStatsTimer;
    private Timer mProbeTimer;
    /**
     * Id of the running probe, or null; every probe callback compares its own id with it to tell
     * whether it is still current.
     */
    private String mProbeSessionId;
    /**
     * The microphone stream that the probe task listens on, kept so that endProbe can detach it.
     */
    private RCMicOutputStreamImpl mProbeMic;

    @Override
    public void setRTCProbeTestListener(IRCRTCProbeTestListener listener) {
        mProbeTestListener = listener;
    }

    /** While a listener is set, the statistics of the published and subscribed tracks go to it once a second. */
    @Override
    public synchronized void setRTCStatusReportListener(IRCRTCStatusReportListener listener) {
        // Replacing one listener with another keeps the running timer; only a change from none to
        // some, or back, starts or cancels it.
        mStatusReportListener = listener;
        if (listener != null && mStatsTimer == null) {
            // A daemon timer, so it never keeps the process alive; the first batch comes one
            // second after the listener is set.
            mStatsTimer = new Timer("RTCStats", true);
            mStatsTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    reportStats();
                }
            }, 1000, 1000);
        } else if (listener == null && mStatsTimer != null) {
            mStatsTimer.cancel();
            mStatsTimer = null;
        }
    }

    private void reportStats() {
        // Only tracks that a stats map names and that this core counts are reported. Sends are the
        // published tracks registered after a publish answer; receives are the remote tracks
        // registered by applyAnswer. Ids without a counter are skipped.
        Map<String, TrackCounter> sends = new LinkedHashMap<>();
        Map<String, TrackCounter> receives = new LinkedHashMap<>();
        for (String id : RTCSDPTools.mLocalUserIdTrackIdMap.keySet()) {
            if (mCounters.containsKey(id)) {
                sends.put(id, mCounters.get(id));
            }
        }
        for (String id : RTCSDPTools.mRemoteUserIdTrackIdMap.keySet()) {
            if (mCounters.containsKey(id)) {
                receives.put(id, mCounters.get(id));
            }
        }
        // Read once into a local so that the null check and the call use the same listener even if
        // it is replaced meanwhile.
        IRCRTCStatusReportListener listener = mStatusReportListener;
        // A RuntimeException escaping a TimerTask would end the Timer's thread and stop all later
        // batches, so it is logged here instead.
        try {
            if (listener != null) {
                mParser.parseAndCallback(stats(sends, receives), listener);
            }
        } catch (RuntimeException e) {
            FinLog.e(TAG, "stats failed: " + e);
        }
    }

    /**
     * Starts the network probe: an offer with one probe audio track goes to the media server's echo
     * endpoint, whose answer names the address that sends the track back; the probe then sends the
     * microphone's captured audio there and reports what went and came back once a second, for
     * PROBE_SECONDS or until stopProbeTest. A failed echo ends the probe with onProbeFailed.
     */
    @Override
    public synchronized void startProbeTest(final IRCRTCResultCallback callback) {
        // Only one probe may run, and a second start fails at once; callback is dereferenced
        // directly here and must not be null.
        if (mProbeSessionId != null) {
            callback.onFailed(RTCErrorCode.ILLEGALSTATE);
            return;
        }
        // A fresh id per probe lets late answers and failures of an earlier probe be told apart
        // from the current one.
        final String sessionId = UUID.randomUUID().toString();
        mProbeSessionId = sessionId;
        final String userId = RTCEngineImpl.getInstance().getUserId();
        // endProbe rebuilds this same id from the current user id to remove the stats map entries.
        final String trackId = userId + "_probe_audio";
        ReportUtil.libTask(ReportUtil.TAG.STARTPROBEFORIMPL, "trackId", trackId);
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER,
                "v=0\no=- 1 IN IP4 127.0.0.1\na=pub:audio " + userId + "_probe " + trackId + " probe\n");
        SignalManager.getInstance().startRTCProbe(offer, sessionId, new IRCRTCResultDataCallback<SessionDescription>() {
            @Override
            public void onSuccess(SessionDescription answer) {
                synchronized (WebRTCCoreImpl.this) {
                    // stopProbeTest may have ended the probe while the offer was out; then no
                    // timer starts, though the caller still gets onSuccess.
                    if (sessionId.equals(mProbeSessionId)) {
                        startProbeTimer(userId, trackId, answer);
                    }
                }
                callback.onSuccess();
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                // Clearing the session lets a new probe start after a failed one.
                endProbe(sessionId);
                callback.onFailed(errorCode);
            }
        });
    }

    private void startProbeTimer(String userId, String trackId, SessionDescription answer) {
        ReportUserInfo info = new ReportUserInfo(userId, userId + "_probe", "probe");
        RTCSDPTools.mLocalUserIdTrackIdMap.put(trackId, info);
        // The echo comes back on a track of the same id, from the address the server sends it on.
        RTCSDPTools.mRemoteUserIdTrackIdMap.put(trackId, info);
        String echoUri = null;
        // Each a=send: line overwrites the one before, so with several lines the last is the echo
        // address; with none the uri stays null.
        for (String line : answer.description.split("\n")) {
            if (line.startsWith("a=send:")) {
                echoUri = line.substring(7).trim();
            }
        }
        ProbeTask task = new ProbeTask(trackId, echoUri);
        // Only the microphone stream implementation can feed the probe; with any other default
        // audio stream the task posts empty frame lists each second.
        if (RTCEngineImpl.getInstance().getDefaultAudioStream() instanceof RCMicOutputStreamImpl) {
            mProbeMic = (RCMicOutputStreamImpl) RTCEngineImpl.getInstance().getDefaultAudioStream();
            // From here until endProbe detaches it, the mic delivers captured frames to the task's
            // onAudioBuffer.
            mProbeMic.enableRTCProbe(task);
        }
        mProbeTimer = new Timer("RTCProbe", true);
        // The listener and the timer are both set up inside the caller's lock, and endProbe needs
        // that lock, so it cannot run halfway through this setup.
        mProbeTimer.scheduleAtFixedRate(task, 1000, 1000);
    }

    /** Stops a running probe and tells the echo endpoint; without a probe the callback gets ILLEGALSTATE. */
    @Override
    public void stopProbeTest(IRCRTCResultCallback callback) {
        // Read without the lock; endProbe checks it again under the lock, so a probe ended
        // meanwhile still leads to ILLEGALSTATE.
        String sessionId = mProbeSessionId;
        if (sessionId == null || !endProbe(sessionId)) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.ILLEGALSTATE);
            }
            return;
        }
        ReportUtil.libTask(ReportUtil.TAG.STOPPROBEFORIMPL);
        // Only the call that actually ended the probe tells the server, and the callback's result
        // comes from that signal.
        SignalManager.getInstance().stopRTCProbe(sessionId, callback);
    }

    private synchronized boolean endProbe(String sessionId) {
        // Returns false for any id but the current one, so stop, failure and completion each end a
        // probe at most once, and only the first of them acts.
        if (!sessionId.equals(mProbeSessionId)) {
            return false;
        }
        mProbeSessionId = null;
        if (mProbeTimer != null) {
            mProbeTimer.cancel();
            mProbeTimer = null;
        }
        if (mProbeMic != null) {
            // Detaching the task stops the capture thread from adding frames to a probe that is
            // over.
            mProbeMic.enableRTCProbe(null);
            mProbeMic = null;
        }
        // Built from the current user id exactly as startProbeTest builds it.
        String trackId = RTCEngineImpl.getInstance().getUserId() + "_probe_audio";
        RTCSDPTools.mLocalUserIdTrackIdMap.remove(trackId);
        RTCSDPTools.mRemoteUserIdTrackIdMap.remove(trackId);
        return true;
    }

    /** One probe second: the microphone's frames of that second go to the echo, whose answer is what came back. */
    private class ProbeTask extends TimerTask implements OnAudioBufferAvailableListener {
        /**
         * A parser of its own, separate from the status timer's, which also serves as the lock for
         * the report step.
         */
        private final StatusReportParser mProbeParser = new StatusReportParser();
        /**
         * Counts what was posted to the echo endpoint; mReceived counts what came back.
         */
        private final TrackCounter mSent = new TrackCounter(true);
        private final TrackCounter mReceived = new TrackCounter(true);
        private final String mTrackId;
        private final String mEchoUri;
        /**
         * Captured at construction, when startProbeTimer runs under the lock right after its
         * session check, so it is the id this task belongs to.
         */
        private final String mSessionId = mProbeSessionId;
        /**
         * Frames captured since the last tick; run swaps in a new list under the task's lock.
         */
        private List<byte[]> mFrames = new ArrayList<>();
        /**
         * Count of successful reports, compared with PROBE_SECONDS.
         */
        private int mSeconds;

        ProbeTask(String trackId, String echoUri) {
            mTrackId = trackId;
            mEchoUri = echoUri;
        }

        @Override
        public synchronized void onAudioBuffer(ByteBuffer buffer, int size, int sampleRate, int channels, int audioFormat) {
            // Copies size bytes from the buffer's position through a duplicate, so the copy
            // outlives the call and the caller's position is untouched.
            byte[] frame = new byte[size];
            buffer.duplicate().get(frame);
            mFrames.add(frame);
        }

        @Override
        public void run() {
            List<byte[]> taken;
            synchronized (this) {
                // Swapping the list under the same lock as onAudioBuffer puts each captured frame
                // into exactly one tick.
                taken = mFrames;
                mFrames = new ArrayList<>();
            }
            JSONArray frames = new JSONArray();
            for (byte[] frame : taken) {
                // Only the buffer and its size matter to TrackCounter, so sample rate, channels
                // and format are passed as 0.
                mSent.onAudioBuffer(ByteBuffer.wrap(frame), frame.length, 0, 0, 0);
                frames.put(Base64.encodeToString(frame, Base64.NO_WRAP));
            }
            String body;
            try {
                // The body has the form {"frames": [base64, ...]}, with one entry per captured
                // frame in capture order.
                body = new JSONObject().put("frames", frames).toString();
            } catch (JSONException e) {
                // A failed body skips this tick: no request is sent and nothing is reported.
                return;
            }
            HttpClient.getDefault().request(new Request.Builder().url(mEchoUri).method("POST").body(body).build(),
                    new HttpClient.ResultCallback() {
                        @Override
                        public void onResponse(String answer) {
                            try {
                                JSONObject result = new JSONObject(answer);
                                // Any result code other than 10000 counts as a failed echo and
                                // ends the probe.
                                if (result.optInt("resultCode") != 10000) {
                                    onFailure(result.optInt("resultCode"));
                                    return;
                                }
                                // Each echoed entry is decoded back to bytes and counted as
                                // received, so received bytes equal sent bytes when the echo
                                // returns every frame unchanged.
                                JSONArray echo = result.getJSONArray("frames");
                                for (int i = 0; i < echo.length(); i++) {
                                    byte[] frame = Base64.decode(echo.getString(i), Base64.NO_WRAP);
                                    mReceived.onAudioBuffer(ByteBuffer.wrap(frame), frame.length, 0, 0, 0);
                                }
                            } catch (JSONException e) {
                                // A malformed answer also ends the probe, and is reported with the
                                // JSON parse error code.
                                onFailure(RTCErrorCode.JsonParseError.getValue());
                                return;
                            }
                            // The report runs only after every echoed frame of this tick has been
                            // counted.
                            report();
                        }

                        @Override
                        public void onFailure(int errorCode) {
                            IRCRTCProbeTestListener listener = mProbeTestListener;
                            // endProbe returns true only for the call that ended this session, so
                            // onProbeFailed fires at most once even when several ticks fail.
                            if (endProbe(mSessionId) && listener != null) {
                                listener.onProbeFailed(RTCErrorCode.valueOf(errorCode));
                            }
                        }
                    });
        }

        /** Locks the parser, not the task: ending the probe waits for the capture thread, which takes the task's lock. */
        private void report() {
            IRCRTCProbeTestListener listener = mProbeTestListener;
            synchronized (mProbeParser) {
                // A tick answered after the probe ended reports nothing and is not counted.
                if (!mSessionId.equals(mProbeSessionId)) {
                    return;
                }
                if (listener != null) {
                    // Each report builds its batch from these two counters only, under the one
                    // track id.
                    listener.onProbeStats(mProbeParser.getParseResult(stats(Collections.singletonMap(mTrackId, mSent),
                            Collections.singletonMap(mTrackId, mReceived))));
                }
                mSeconds++;
            }
            // On the 30th successful report endProbe ends the probe, the server is told to stop
            // with no callback, and the listener hears onProbeCompleted. endProbe's result keeps
            // this from running twice.
            if (mSeconds >= PROBE_SECONDS && endProbe(mSessionId)) {
                SignalManager.getInstance().stopRTCProbe(mSessionId, null);
                if (listener != null) {
                    listener.onProbeCompleted();
                }
            }
        }
    }

    @Override
    public void updateAudioConstraints(MediaConstraints constraints) {
        // createTrack uses this for each new audio source; tracks already made keep their source.
        mAudioConstraints = constraints;
    }

    @Override
    public void setEarphoneOn(boolean on, IRCRTCResultCallback callback) {
        // The flag is stored and success is reported right away, on the caller's thread.
        mEarphoneOn = on;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void publishStream(final List<? extends RCRTCOutputStream> allPubStreams, List<? extends RCRTCOutputStream> newStreams,
                              List<? extends IStreamResource> subStreams,
                              MediaCommonParams<IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>>> params) {
        // A local stream gets its track when it is first published, as the peer connection's factory makes it.
        for (RCRTCOutputStream stream : newStreams) {
            // Every new stream must be an RCStreamImpl or this cast throws; a stream that already
            // has a track id keeps it, and no new counter is made.
            if (((RCStreamImpl) stream).getTrackId() == null) {
                // createTrack also registers the counter that the mic's sent-audio listener gets
                // just below, under the same track id.
                MediaStreamTrack track = createTrack(stream.getStreamId(), stream.getMediaType());
                ((RCStreamImpl) stream).setTrack(track);
                // What the microphone sends, after mixing, is what its track counts.
                if (stream instanceof RCMicOutputStreamImpl) {
                    ((RCMicOutputStreamImpl) stream).setSentAudioListener(mCounters.get(track.id()));
                }
            }
        }
        // The offer lists all published streams, not only the new ones, since each offer describes
        // the full state.
        exchangeForPublish(allPubStreams, subStreams, params);
    }

    @Override
    public void unpublishedStreams(List<? extends RCRTCOutputStream> remainingPubStreams, List<? extends IStreamResource> subStreams,
                                   final List<? extends RCRTCOutputStream> unpublishedStreams,
                                   final MediaCommonParams<IRCRTCResultDataCallback<List<MediaResourceInfo>>> params) {
        // The offer lists only the streams that remain, which is how the server learns which
        // streams to stop taking.
        exchange(remainingPubStreams, subStreams, params, new Result() {
            @Override
            void onAnswer(ExchangeSDPDataResult result) {
                // Stats for the removed streams end only once the server has answered; on failure
                // their entries stay.
                for (RCRTCOutputStream stream : unpublishedStreams) {
                    RTCSDPTools.mLocalUserIdTrackIdMap.remove(localTrackId(stream));
                }
                // The server's publish list is passed on as is, so it may be null here, unlike on
                // the publish path.
                params.getCallback().onSuccess(result.getPublishList());
            }
        });
    }

    @Override
    public void subscribeStreams(List<? extends RCRTCOutputStream> pubStreams, List<? extends IStreamResource> allSubStreams,
                                 final MediaCommonParams<IRCRTCResultCallback> params) {
        // allSubStreams is the full list; applyAnswer inside exchange creates tracks for new
        // entries and drops those no longer listed.
        exchange(pubStreams, allSubStreams, params, new Result() {
            @Override
            void onAnswer(ExchangeSDPDataResult result) {
                params.getCallback().onSuccess();
            }
        });
    }

    @Override
    public void unsubscribeStreams(List<? extends RCRTCOutputStream> pubStreams, List<? extends IStreamResource> remainingSubStreams,
                                   List<? extends RCRTCInputStream> removedStreams, boolean needExchangeSDP,
                                   final MediaCommonParams<IRCRTCResultCallback> params) {
        // Tracks are released before the exchange and regardless of its outcome, so a failed
        // exchange still leaves them disposed.
        for (RCRTCInputStream stream : removedStreams) {
            dropRemoteTrack(stream);
        }
        // Without an exchange the callback succeeds at once, on the caller's thread.
        if (!needExchangeSDP) {
            params.getCallback().onSuccess();
            return;
        }
        exchange(pubStreams, remainingSubStreams, params, new Result() {
            @Override
            void onAnswer(ExchangeSDPDataResult result) {
                params.getCallback().onSuccess();
            }
        });
    }

    @Override
    public void exchangeVideoSize(List<? extends IStreamResource> pubStreams, List<? extends IStreamResource> subStreams,
                                  MediaCommonParams<IRCRTCResultCallback> params) {
        // Goes through signaling without building an offer, so mSdpVersion and the remote tracks
        // stay unchanged.
        SignalManager.getInstance().onResolutionChanged(params.getRoomId(), params.getRoomType(),
                params.getClientSessionId(), pubStreams, params.getCallback());
    }

    @Override
    public void exchangeRemoteSDP(boolean forceSendSignal, List<? extends RCRTCOutputStream> pubStreams,
                                  List<? extends IStreamResource> subStreams,
                                  final MediaCommonParams<IRCRTCResultDataCallback<ExchangeSDPDataResult>> params) {
        // The caller gets the full exchange result only after applyAnswer has updated the remote
        // tracks.
        exchange(pubStreams, subStreams, params, new Result() {
            @Override
            void onAnswer(ExchangeSDPDataResult result) {
                params.getCallback().onSuccess(result);
            }
        });
    }

    @Override
    public void reconnectConnection(boolean forceSendSignal, List<? extends RCRTCOutputStream> pubStreams,
                                    List<? extends IStreamResource> subStreams,
                                    MediaCommonParams<IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>>> params) {
        // Same path as a publish: the local stats entries are registered again, and the caller
        // gets the publish list and the live info.
        exchangeForPublish(pubStreams, subStreams, params);
    }

    @Override
    public void subscribeLiveUrl(String liveUrl, RCRTCAVStreamType avStreamType, String roomId,
                                 final List<? extends IStreamResource> subscribedStreams, String sessionId, String clientSessionId,
                                 final IRCRTCResultDataCallback<List<MediaResourceInfo>> callback) {
        // The offer has no a=pub lines, only the subscribed streams.
        SignalManager.getInstance().subscribeLive(createOffer(null, subscribedStreams), liveUrl, avStreamType,
                subscribedStreams, sessionId, clientSessionId, new IRCRTCResultDataCallback<SubscribeLiveDataResult>() {
                    @Override
                    public void onSuccess(SubscribeLiveDataResult result) {
                        // applyAnswer runs first, so the ordinary subscribed tracks exist before
                        // the live mix tracks are added.
                        applyAnswer(result.getRemoteSdp(), subscribedStreams);
                        List<MediaResourceInfo> mcuList = result.getMcuPublishList() == null
                                ? new ArrayList<MediaResourceInfo>() : result.getMcuPublishList();
                        // The live mix tracks; the audience state caches them until the live user exists.
                        for (MediaResourceInfo info : mcuList) {
                            String streamId = info.getStreamId();
                            // The live mix user id comes from cutting the tag off the stream id;
                            // for example, "u1_mix" with tag "mix" gives "u1".
                            String userId = cutUserId(streamId, info.getTag());
                            MediaStreamTrack track = createTrack(streamId, info.getType());
                            // The "live:" prefix keeps these tracks out of applyAnswer's cleanup,
                            // which drops only unprefixed keys that a later answer does not send.
                            mRemoteTracks.put("live:" + key(streamId, info.getType()), track);
                            RTCSDPTools.mRemoteUserIdTrackIdMap.put(track.id(), new ReportUserInfo(userId, streamId, info.getTag()));
                            // Message 2060 hands the user id, tag, media type and track to the
                            // engine, as applyAnswer does for subscribed streams.
                            RTCEngineImpl.getInstance().sendMessage(2060, userId, info.getTag(), info.getType(), track);
                        }
                        // A null list from the server has become an empty one, so the caller never
                        // gets null.
                        callback.onSuccess(mcuList);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        callback.onFailed(errorCode);
                    }
                });
    }

    @Override
    public void subscribeLiveStream(final List<? extends IStreamResource> subStreams, String sessionId, String clientSessionId,
                                    RCRTCAVStreamType avStreamType, final IRCRTCResultCallback callback) {
        // Same offer and signal as subscribeLiveUrl, but with no live url, and no live mix tracks
        // are made afterwards.
        SignalManager.getInstance().subscribeLive(createOffer(null, subStreams), null, avStreamType, subStreams,
                sessionId, clientSessionId, new IRCRTCResultDataCallback<SubscribeLiveDataResult>() {
                    @Override
                    public void onSuccess(SubscribeLiveDataResult result) {
                        applyAnswer(result.getRemoteSdp(), subStreams);
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        callback.onFailed(errorCode);
                    }
                });
    }

    /** What is left to do with an applied /exchange answer. */
    private abstract static class Result {
        /**
         * Runs after applyAnswer on a successful exchange; failures never reach it, because
         * exchange reports them through the params callback.
         */
        abstract void onAnswer(ExchangeSDPDataResult result);
    }

    private void exchangeForPublish(final List<? extends RCRTCOutputStream> pubStreams, List<? extends IStreamResource> subStreams,
                                    final MediaCommonParams<IRCRTCResultDataCallback<Pair<List<MediaResourceInfo>, RCRTCLiveInfo>>> params) {
        exchange(pubStreams, subStreams, params, new Result() {
            @Override
            void onAnswer(ExchangeSDPDataResult result) {
                for (RCRTCOutputStream stream : pubStreams) {
                    // Entries are put for every published stream after each answer, so a publish
                    // or reconnect refreshes streams that already had one.
                    RTCSDPTools.mLocalUserIdTrackIdMap.put(localTrackId(stream),
                            new ReportUserInfo(cutUserId(stream.getStreamId(), stream.getTag()), stream.getStreamId(), stream.getTag()));
                }
                JSONObject urls = result.getUrls();
                // Live info exists only when the answer's urls object has "liveUrl"; optString
                // gives an empty "configUrl" when that key is absent.
                RCRTCLiveInfo liveInfo = urls == null || !urls.has("liveUrl") ? null
                        : new RCRTCLiveInfoImpl(urls.optString("liveUrl"), urls.optString("configUrl"));
                List<MediaResourceInfo> publishList = result.getPublishList() == null
                        ? new ArrayList<MediaResourceInfo>() : result.getPublishList();
                params.getCallback().onSuccess(new Pair<>(publishList, liveInfo));
            }
        });
    }

    private void exchange(List<? extends IStreamResource> pubStreams, final List<? extends IStreamResource> subStreams,
                          final MediaCommonParams<? extends IRCRTCFailedCallback> params, final Result result) {
        // Null lists become empty ones, so createOffer, the signal and applyAnswer all see a list;
        // applyAnswer given an empty list then drops every remote track except the live ones.
        final List<? extends IStreamResource> pubs = pubStreams == null ? Collections.<IStreamResource>emptyList() : pubStreams;
        final List<? extends IStreamResource> subs = subStreams == null ? Collections.<IStreamResource>emptyList() : subStreams;
        SignalManager.getInstance().sendSDPOffer(params.getRoomId(), createOffer(pubs, subs), params.getClientSessionId(),
                pubs, subs, params.getRoomType(), params.getAutoMixJSONInfo(), params.getRole(),
                new IRCRTCResultDataCallback<ExchangeSDPDataResult>() {
                    @Override
                    public void onSuccess(ExchangeSDPDataResult data) {
                        // The answer is applied before the operation's own step, so its callback
                        // sees the new remote tracks and the 2060 messages already sent.
                        applyAnswer(data.getRemoteSdp(), subs);
                        result.onAnswer(data);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        FinLog.e(TAG, "exchange failed: " + errorCode);
                        // Any failure goes to the operation's callback as received, and the Result
                        // step never runs.
                        params.getCallback().onFailed(errorCode);
                    }
                });
    }

    private synchronized SessionDescription createOffer(List<? extends IStreamResource> pubStreams,
                                                        List<? extends IStreamResource> subStreams) {
        StringBuilder sdp = new StringBuilder("v=0\no=- ").append(++mSdpVersion).append(" IN IP4 127.0.0.1\n");
        if (pubStreams != null) {
            for (IStreamResource res : pubStreams) {
                // Published lines use localTrackId, so a stream without its own track id gets the
                // same streamId_type id that createTrack would give it; a stream that is not an
                // RCRTCStream gets an empty tag.
                sdp.append("a=pub:").append(res.getMediaType().getDescription()).append(' ').append(res.getStreamId())
                        .append(' ').append(localTrackId(res)).append(' ')
                        .append(res instanceof RCRTCStream ? ((RCRTCStream) res).getTag() : "").append('\n');
            }
        }
        if (subStreams != null) {
            for (IStreamResource res : subStreams) {
                // Subscribed lines carry the uri that applyAnswer matches against the answer's
                // a=send: lines.
                sdp.append("a=sub:").append(res.getMediaType().getDescription()).append(' ').append(res.getStreamId())
                        .append(' ').append(res.getUri()).append('\n');
            }
        }
        // The offer text itself is not kept here; only mSdpVersion changes.
        return new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
    }

    /**
     * Keeps a track for each subscribed stream the answer sends and drops those no longer
     * subscribed; a stream without its track gets it through the engine (2060).
     */
    private synchronized void applyAnswer(SessionDescription answer, List<? extends IStreamResource> subStreams) {
        // Collects the uris after "a=send:" (7 characters), trimmed, so a "\r\n" line ending does
        // not break the match.
        Set<String> sent = new HashSet<>();
        for (String line : answer.description.split("\n")) {
            if (line.startsWith("a=send:")) {
                sent.add(line.substring(7).trim());
            }
        }
        // Keys of the subscribed streams that the answer sends; every other unprefixed track is
        // disposed at the end.
        Set<String> keep = new HashSet<>();
        if (subStreams != null) {
            for (IStreamResource res : subStreams) {
                // A stream that the answer does not send gets no track, and the cleanup below also
                // disposes any track it had.
                if (!sent.contains(res.getUri())) {
                    continue;
                }
                String key = key(res.getStreamId(), res.getMediaType());
                keep.add(key);
                MediaStreamTrack track = mRemoteTracks.get(key);
                // Anything but an RCStreamImpl counts as already having its track; an RCStreamImpl
                // without a track id gets the existing track sent again.
                boolean hasTrack = !(res instanceof RCStreamImpl) || ((RCStreamImpl) res).getTrackId() != null;
                // An existing track on a stream that already has it needs nothing, so repeated
                // answers do not send 2060 again.
                if (track != null && hasTrack) {
                    continue;
                }
                // A missing track is made anew; otherwise the existing one is reused for a stream
                // that lacks its track id.
                boolean created = track == null;
                if (created) {
                    track = createTrack(res.getStreamId(), res.getMediaType());
                    mRemoteTracks.put(key, track);
                }
                String tag = res instanceof RCRTCStream ? ((RCRTCStream) res).getTag() : null;
                // The stream's own user id wins; otherwise it is cut from the stream id.
                String userId = res instanceof RCStreamImpl && ((RCStreamImpl) res).getUserId() != null
                        ? ((RCStreamImpl) res).getUserId() : cutUserId(res.getStreamId(), tag);
                if (tag == null) {
                    // Without a tag, the tag is what follows userId and "_": "u1_camera" with user
                    // "u1" gives "camera". When the user id is the whole stream id, Math.min
                    // yields an empty tag instead of an index error.
                    tag = res.getStreamId().substring(Math.min(userId.length() + 1, res.getStreamId().length()));
                }
                if (created) {
                    // Only a newly made audio track gets the first-frame sink, so 3308 is reported
                    // once per track, not once per answer.
                    if (track instanceof AudioTrack) {
                        ((AudioTrack) track).addSink(new FirstAudioFrameSink(userId, tag));
                    }
                    // receive is called only once per track, when the track is made, with its
                    // stream's uri.
                    track.receive(res.getUri());
                }
                // The stats entry is put even for a reused track, refreshing its user id and tag.
                RTCSDPTools.mRemoteUserIdTrackIdMap.put(track.id(), new ReportUserInfo(userId, res.getStreamId(), tag));
                RTCEngineImpl.getInstance().sendMessage(2060, userId, tag, res.getMediaType(), track);
            }
        }
        // Iterates a snapshot of the keys while removing entries from the map.
        for (String key : new ArrayList<>(mRemoteTracks.keySet())) {
            // Live mix tracks, whose keys start with "live:", survive every answer; only
            // subscribeLiveUrl adds them.
            if (!keep.contains(key) && !key.startsWith("live:")) {
                MediaStreamTrack track = mRemoteTracks.remove(key);
                // The track's id then leaves the remote stats map, so it drops out of the next
                // stats batch.
                track.dispose();
                RTCSDPTools.mRemoteUserIdTrackIdMap.remove(track.id());
            }
        }
    }

    private void dropRemoteTrack(IStreamResource res) {
        // Uses the same streamId|type key as applyAnswer; a stream without a track is skipped.
        MediaStreamTrack track = mRemoteTracks.remove(key(res.getStreamId(), res.getMediaType()));
        if (track != null) {
            track.dispose();
            RTCSDPTools.mRemoteUserIdTrackIdMap.remove(track.id());
        }
    }

    /** A track's frames are counted as they pass through it; the microphone's counter is fed by what its capture sends. */
    private MediaStreamTrack createTrack(String streamId, RCRTCMediaType type) {
        // The same stream id and type always give the same id, so a second call for them replaces
        // the counter kept under that id.
        String id = streamId + "_" + type.getDescription();
        TrackCounter counter = new TrackCounter(type == RCRTCMediaType.AUDIO);
        mCounters.put(id, counter);
        if (type == RCRTCMediaType.AUDIO) {
            // Audio tracks take the constraints most recently set by updateAudioConstraints, which
            // are null if they were never set.
            AudioTrack track = new AudioTrack(id, new AudioSource(mAudioConstraints));
            // The counter is added as a sink, so every frame through the track is counted.
            track.addSink(counter);
            return track;
        }
        // Video tracks get a fresh VideoSource; their counter records frame count and frame size.
        VideoTrack track = new VideoTrack(id, new VideoSource());
        track.addSink(counter);
        return track;
    }

    /** Reports the first audio a subscribed remote track receives (3308), once per track. */
    private static final class FirstAudioFrameSink implements OnAudioBufferAvailableListener {
        private final String mUserId;
        private final String mTag;
        /**
         * Set on the first buffer; later buffers return without reporting.
         */
        private volatile boolean mReceived;

        FirstAudioFrameSink(String userId, String tag) {
            mUserId = userId;
            mTag = tag;
        }

        @Override
        public void onAudioBuffer(ByteBuffer buffer, int size, int sampleRate, int channels, int audioFormat) {
            if (!mReceived) {
                mReceived = true;
                RCRTCRoom room = RTCEngineImpl.getInstance().getRoom();
                // The room id is empty when no room exists at that moment.
                ReportUtil.libStatus(ReportUtil.TAG.ONFIRSTAUDIOFRAMERECEIVED, "roomId|uid|tag",
                        room == null ? "" : room.getRoomId(), mUserId, mTag);
                // 3308 carries the user id and tag to the engine.
                RTCEngineImpl.getInstance().sendMessage(3308, mUserId, mTag);
            }
        }
    }

    /** What passed through one track: frames (one packet each), bytes, the last frame size and audio peak. */
    private static final class TrackCounter implements VideoSink, OnAudioBufferAvailableListener {
        private final boolean mAudio;
        /**
         * Volatile so the stats thread reads current values without the lock; add is synchronized
         * so that frames from several threads do not lose counts.
         */
        private volatile long mFrames;
        private volatile long mBytes;
        private volatile int mWidth;
        private volatile int mHeight;
        private volatile int mPeak;
        /**
         * Frame count at the previous ssrc call, read and written only under the object lock.
         */
        private long mFramesAtLastBatch;

        TrackCounter(boolean audio) {
            mAudio = audio;
        }

        /**
         * Both sinks pass 1 frame per call, so one frame counts as one packet.
         */
        synchronized void add(int frames, int bytes, int peak) {
            mFrames += frames;
            mBytes += bytes;
            // The peak is the last frame's, not a maximum over the batch; video passes 0.
            mPeak = peak;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            mWidth = frame.getBuffer().getWidth();
            mHeight = frame.getBuffer().getHeight();
            // Bytes are the I420 size, width times height times 1.5, so a 640x480 frame counts
            // 460800 bytes.
            add(1, mWidth * mHeight * 3 / 2, 0);
        }

        @Override
        public void onAudioBuffer(ByteBuffer buffer, int size, int sampleRate, int channels, int audioFormat) {
            int peak = 0;
            // Reads 16-bit little-endian samples by absolute index from 0 on a duplicate, leaving
            // the caller's buffer untouched; an odd trailing byte is ignored.
            ByteBuffer pcm = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i + 1 < size; i += 2) {
                peak = Math.max(peak, Math.abs(pcm.getShort(i)));
            }
            // Math.abs of -32768 is 32768 as an int, so the peak is capped at 32767 to stay in
            // 16-bit range.
            add(1, size, Math.min(peak, Short.MAX_VALUE));
        }

        /** The ssrc entry of this track, with the frames since the last batch as its frame rate. */
        synchronized StatsReport ssrc(String trackId, boolean send) {
            String dir = send ? "Sent" : "Received";
            // Frames since the last call: with the stats timer calling once a second, 30 new
            // frames give a rate of 30. A counter reported for the first time after many frames
            // reports them all at once.
            int rate = (int) (mFrames - mFramesAtLastBatch);
            mFramesAtLastBatch = mFrames;
            List<StatsReport.Value> values = new ArrayList<>();
            values.add(new StatsReport.Value("googTrackId", trackId));
            values.add(new StatsReport.Value("mediaType", mAudio ? "audio" : "video"));
            values.add(new StatsReport.Value("googCodecName", mAudio ? "opus" : "H264"));
            // Byte and packet totals are cumulative since the track was made; only the frame rate
            // is per batch.
            values.add(new StatsReport.Value(send ? "bytesSent" : "bytesReceived", String.valueOf(mBytes)));
            values.add(new StatsReport.Value(send ? "packetsSent" : "packetsReceived", String.valueOf(mFrames)));
            // Loss is always reported as 0, and the codec names are fixed texts.
            values.add(new StatsReport.Value("packetsLost", "0"));
            if (mAudio) {
                values.add(new StatsReport.Value(send ? "audioInputLevel" : "audioOutputLevel", String.valueOf(mPeak)));
            } else {
                values.add(new StatsReport.Value("googFrameWidth" + dir, String.valueOf(mWidth)));
                values.add(new StatsReport.Value("googFrameHeight" + dir, String.valueOf(mHeight)));
                values.add(new StatsReport.Value("googFrameRate" + dir, String.valueOf(rate)));
            }
            // The id ends in "_send" or "_recv", so a track id in both maps, as the probe's is,
            // yields two distinct entries.
            return new StatsReport("ssrc_" + trackId + (send ? "_send" : "_recv"), "ssrc",
                    System.currentTimeMillis(), values.toArray(new StatsReport.Value[0]));
        }
    }

    /** One batch of legacy stats: an ssrc entry per track and the active candidate pair with the totals. */
    private static StatsReport[] stats(Map<String, TrackCounter> sends, Map<String, TrackCounter> receives) {
        List<StatsReport> reports = new ArrayList<>();
        // The candidate pair's totals sum the cumulative bytes of every track in the batch.
        long sent = 0;
        long received = 0;
        for (Map.Entry<String, TrackCounter> e : sends.entrySet()) {
            reports.add(e.getValue().ssrc(e.getKey(), true));
            sent += e.getValue().mBytes;
        }
        for (Map.Entry<String, TrackCounter> e : receives.entrySet()) {
            reports.add(e.getValue().ssrc(e.getKey(), false));
            received += e.getValue().mBytes;
        }
        // One timestamp is shared by both connection entries of the batch.
        long now = System.currentTimeMillis();
        // One active connection is reported, with the round-trip time taken from the HTTP client's
        // getLastRtt.
        reports.add(new StatsReport("Conn-0", "googCandidatePair", now, new StatsReport.Value[]{
                new StatsReport.Value("googActiveConnection", "true"),
                new StatsReport.Value("bytesSent", String.valueOf(sent)),
                new StatsReport.Value("bytesReceived", String.valueOf(received)),
                new StatsReport.Value("googRtt", String.valueOf(HttpClient.getDefault().getLastRtt()))}));
        // The local candidate always says "lan"; the value is fixed, not detected.
        reports.add(new StatsReport("Cand-local", "localcandidate", now,
                new StatsReport.Value[]{new StatsReport.Value("networkType", "lan")}));
        return reports.toArray(new StatsReport[0]);
    }

    private static String key(String streamId, RCRTCMediaType type) {
        // Joins the stream id and media type with "|", using the enum's toString for the type.
        return streamId + "|" + type;
    }

    private static String localTrackId(IStreamResource res) {
        // A track id recorded on the stream wins; otherwise the id is built exactly as createTrack
        // builds it, so offer lines and stats entries name the same track.
        String id = res instanceof RCStreamImpl ? ((RCStreamImpl) res).getTrackId() : null;
        return id != null ? id : res.getStreamId() + "_" + res.getMediaType().getDescription();
    }

    /** A stream id is userId + "_" + tag (RCStreamImpl.makeStreamId). */
    private static String cutUserId(String streamId, String tag) {
        // With the tag, "u1_camera" and "camera" give "u1". Without a matching tag the last "_"
        // splits the id, so "a_b_c" gives "a_b". An id with no "_", or with one only at index 0,
        // is returned whole.
        if (tag != null && streamId.endsWith("_" + tag)) {
            return streamId.substring(0, streamId.length() - tag.length() - 1);
        }
        int cut = streamId.lastIndexOf('_');
        return cut > 0 ? streamId.substring(0, cut) : streamId;
    }
}
