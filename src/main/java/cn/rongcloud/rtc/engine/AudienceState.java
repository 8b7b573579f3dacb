/*
 * Runs the audience (viewer) side of a live room as one engine state, dispatching numbered engine
 * messages to stream subscription, CDN player, chat-room KV and reconnect handling. Public
 * operations start async requests through mRTCCore, SignalManager or the player plugin. Their
 * callbacks post result codes back with sendMessage, and handleMessage routes each code to a
 * follow-up method, so room and stream state change only inside the handler. Subscribe,
 * unsubscribe and tiny/normal switches for non-CDN streams are queued on actionQueue, while the
 * CDN stream is driven directly through mEngine.mPlayer. enter must run before any message is
 * handled, and releaseRoom tears everything down and moves the engine to the disconnecting state.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRemoteUserImpl;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCCDNInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.engine.action.PubSubAction;
import cn.rongcloud.rtc.engine.action.PubSubActionQueue;
import cn.rongcloud.rtc.engine.tools.HandleChatRoomKVTools;
import cn.rongcloud.rtc.plugin.PluginUtils;
import cn.rongcloud.rtc.plugin.player.IPlayerPrepareListener;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AudienceState extends AbstractBaseState {
    private static final String TAG = "AudienceState";

    /**
     * Built in enter from the current room and this state. It receives KV maps through code 2087
     * and is released in exit.
     */
    private HandleChatRoomKVTools chatRoomKVTools;
    /**
     * Holds tracks that arrived before their remote user or input stream existed, each wrapped in
     * a fresh stream by cacheTracks. subscribeLiveUrlSuccess moves them into the virtual live user
     * and empties the list; enter and exit also clear it.
     */
    private List<RCRTCInputStream> mCacheStreams = new ArrayList<>();
    /**
     * Copied from mEngine.mRoom in enter and set to null at the end of releaseRoom. Most handlers
     * read it without a null check, so messages that touch the room must arrive between those two
     * points.
     */
    private RCRoomImpl room;
    /**
     * 0 means idle and 1 means a player reconnect is waiting for its RTMP address. playerReconnect
     * sets it to 1; playerReconnectSuccess and code 5056 set it back to 0. While it is 1, further
     * reconnect requests are only logged.
     */
    private int playerReconnectState = 0;
    /**
     * Runs queued PubSubActions for switchStream (tag 6), subscribeStreams (tag 3) and
     * unsubscribeStreams (tag 5). It is cleared on enter, exit and releaseRoom, which drops any
     * actions still pending.
     */
    private PubSubActionQueue actionQueue;
    public AudienceState(RTCEngineImpl engine) {
        super(engine);
        // One queue serves every stay in this state. enter clears it instead of replacing it.
        actionQueue = new PubSubActionQueue();
    }

    @Override
    public void enter() {
        super.enter();
        // Clears cached tracks and pending actions left from an earlier stay, so they cannot leak
        // into the new room.
        mCacheStreams.clear();
        actionQueue.clear();
        room = mEngine.mRoom;
        // A new KV helper is bound to each room the state is entered with.
        chatRoomKVTools = new HandleChatRoomKVTools(room, this);
        // The plugin may be missing. The CDN paths below treat a null mEngine.mPlayer as
        // PLAYER_MODULE_NOT_FOUND or skip the player call.
        mEngine.mPlayer = PluginUtils.loadPlayerPlugin();
    }

    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper obj) {
        switch (msg.what) {
            case 4040: {
                // Entry point for unsubscribing. The CDN stream is reset locally, and any other
                // streams go through the action queue.
                unSubscribeStream((List<RCRTCInputStream>) obj.getData(0), (IRCRTCResultCallback) obj.getData(1));
                break;
            }
            case 2060:
                // A media track has arrived for a user and tag. It is attached to its stream, or
                // cached when the stream is not known yet.
                onAddTrack((String) obj.getData(0),
                        (String) obj.getData(1),
                        (RCRTCMediaType) obj.getData(2),
                        (MediaStreamTrack) obj.getData(3));
                break;
            case 9000:
                releaseRoom((IRCRTCResultCallback) obj.getData());
                break;
            // Success code that subscribeStreams passes to onSubScribeStreams. The player is
            // started before the streams are marked SUBSCRIBED and the caller's callback runs.
            case 4001:
                if (mEngine.mPlayer != null) {
                    mEngine.mPlayer.start();
                }
                onSubscribeStreamSuccess((List<? extends RCRTCInputStream>) obj.getData(0),
                        ((IRCRTCResultDataCallback) obj.getData(1)));
                break;
            case 4002:
                // Failure code from subscribeStreams. The player is released before the error
                // reaches the callback.
                if (mEngine.mPlayer != null) {
                    mEngine.mPlayer.release();
                }
                ((IRCRTCResultDataCallback) obj.getData(1)).onFailed((RTCErrorCode) obj.getData(0));
                break;
            case 3090: {
                // A tiny/normal switch is queued, not run at once. data(0) is the tiny flag, kept
                // as the action's extra and unboxed in execute; data(1) is the single stream to
                // switch.
                actionQueue.offer(new PubSubAction(6,
                        Collections.singletonList((RCRTCInputStream) obj.getData(1)),
                        obj.getData(0), (IRCRTCResultCallback) obj.getData(2)) {
                    @Override
                    protected void execute() {
                        switchStream((boolean) getExtra(), getStreams(), getCallback());
                    }
                });
                break;
            }
            case 3091: {
                // switchStream's success result reuses the subscribe-success path, which marks the
                // streams SUBSCRIBED and calls back with null.
                onSubscribeStreamSuccess((List<? extends RCRTCInputStream>) obj.getData(0),
                        (IRCRTCResultDataCallback) obj.getData(1));
                break;
            }
            case 3092: {
                // switchStream's failure result restores the stream type set before the request,
                // then reports errorCode.
                onSwitchStreamFailed((boolean) obj.getData(0),
                        (List<RCRTCStream>) obj.getData(1),
                        (RTCErrorCode) obj.getData(2),
                        (IRCRTCResultDataCallback) obj.getData(3));
                break;
            }
            case 4041: {
                // Result of the resubscribe that unsubscribeStreams sends. The streams that were
                // removed are reset to INIT.
                onUnsubscribeResourcesSuccess((List<? extends RCRTCInputStream>) obj.getData(0),
                        (IRCRTCResultDataCallback) obj.getData(1));
                break;
            }
            case 4042: {
                ((IRCRTCResultDataCallback) obj.getData(1)).onFailed((RTCErrorCode) obj.getData(0));
                break;
            }
            // 拉取KV
            case 2086: {
                // A KV pull runs only for the room this state is in. A request for another room id
                // is logged and dropped.
                String roomId = (String) obj.getData();
                if (roomId.equals(getRoomId())) pullKV(roomId);
                else
                    ReportUtil.libError(ReportUtil.TAG.PULL_KV, "roomId|desc",
                            new Object[]{getRoomId(), "Current user is not in room :: "+roomId});
                break;
            }
            case 2087:
                // Code 2087 is posted by pullKV's success callback with the room id and the pulled
                // map.
                if (chatRoomKVTools != null)
                    chatRoomKVTools.handleChatRoomKVUpdate((String) obj.getData(0), (Map<String, String>) obj.getData(1));
                else ReportUtil.libError(ReportUtil.TAG.PULL_KV, "roomId|desc",
                        new Object[]{"", "HandleChatRoomKVTools is empty"});
                break;
            case 1012:
                // 强制刷新KV重试
                pullKV(getRoomId());
                // 刷新激活状态
                reconnect();
                break;
            case 3301:
                // Forwards a first-remote-video-frame event to the room's listener with its two
                // string arguments.
                room.getEventsListener().onFirstRemoteVideoFrame((String) obj.getData(0), (String)obj.getData(1));
                break;
            case 4000:
                // Entry point for subscribing. A CDN stream in the list is prepared on the player
                // first, and the remaining streams are queued afterwards.
                subscribeCDNStream((List<RCRTCInputStream>) obj.getData(0), (IRCRTCResultCallback) obj.getData(1));
                break;
            case 5030:
                subscribeLiveUrl((String) obj.getData(0), (RCRTCAVStreamType) obj.getData(1), (RCRTCLiveCallback) obj.getData(2));
                break;
            case 5031:
                subscribeLiveUrlSuccess((List<MediaResourceInfo>) obj.getData(0), (RCRTCAVStreamType) obj.getData(1), (RCRTCLiveCallback) obj.getData(2));
                break;
            case 5033:
                // The player finished preparing the CDN stream. data(2..4) hold the
                // server-reported width, height and FPS, and data(5) the playback address.
                IRCRTCResultCallback subCDNStream_callBack = (IRCRTCResultCallback) obj.getData(1);
                int width = (int) obj.getData(2);
                int height = (int) obj.getData(3);
                int FPS = (int) obj.getData(4);
                String playbackAddress_sub_success = (String) obj.getData(5);
                // The reported size and FPS become the stream's config only when no resolution was
                // set yet, so a config chosen earlier is kept.
                if (room.getCDNStream() != null && room.getCDNStream().getVideoResolution() == null)
                    ((RCRTCCDNInputStreamImpl) room.getCDNStream()).setStreamConfig(RCRTCParamsType.RCRTCVideoResolution.getVideoResolution(width, height),
                            RCRTCParamsType.RCRTCVideoFps.parseVideoFps(FPS));
                updateCDNStreamHighestInfo(width, height, FPS, room, playbackAddress_sub_success);
                subscribeCDNStreamSuccess((List<RCRTCInputStream>) obj.getData(0), subCDNStream_callBack);
                break;
            case 5034: {
                // The CDN subscribe failed, either while fetching the RTMP address or while
                // preparing the player. The desired resolution is cleared to 0,0,0 (FPS null)
                // before the error is reported.
                RTCErrorCode subCDNStream_Code = (RTCErrorCode) obj.getData(0);
                IRCRTCResultCallback subCDNStream_callBack_failed = (IRCRTCResultCallback) obj.getData(1);
                updateCDNStreamDesiredVideoResolution((RCRTCCDNInputStreamImpl) room.getCDNStream(), 0, 0, 0);
                onFailedCallback(subCDNStream_Code, subCDNStream_callBack_failed);
                break;
            }
            case 5047: {
                // subscribeCDNStream's RTMP result, packed as width, height, FPS, rtmp, stream
                // list, CDN stream, callback; data(5) and data(4) are swapped below to match
                // playerPrepare's parameters.
                int width_cdnUri = (int) obj.getData(0);
                int height_cdnUri = (int) obj.getData(1);
                int FPS_cdnUri = (int) obj.getData(2);
                String RTMP_cdnUri = (String) obj.getData(3);
                playerPrepare(RTMP_cdnUri, width_cdnUri, height_cdnUri, FPS_cdnUri,
                        (RCRTCCDNInputStream) obj.getData(5),
                        (List<RCRTCInputStream>) obj.getData(4),
                        (IRCRTCResultCallback) obj.getData(6));
                break;
            }
            case 5041:
            case 5048:
                // The player's first-frame notice for the CDN stream. Code 5041 reports VIDEO and
                // 5048 reports AUDIO.
                if (room.getCDNStream() != null)
                    room.getEventsListener().onReportFirstFrame(room.getCDNStream(),
                            msg.what == 5041 ?
                            RCRTCMediaType.VIDEO : RCRTCMediaType.AUDIO);
                else
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "roomId|desc",
                            new Object[]{ room.getRoomId(), "CDN video stream first frame notification failed.CDNStream is empty."});
                break;
            case 5042: {
                int videoWidth = (int) obj.getData(0);
                int videoHeight = (int) obj.getData(1);
                int videoSarNum = (int) obj.getData(2);
                int videoSarDen = (int) obj.getData(3);
                // The decoded video size and the sample aspect ratio (numerator, denominator) go
                // to the CDN stream's view when both exist.
                if (room.getCDNStream() != null && room.getCDNStream().getVideoView() != null) {
                    room.getCDNStream().getVideoView()
                            .setVideoSize(videoWidth, videoHeight);
                    room.getCDNStream().getVideoView()
                            .setVideoSampleAspectRatio(videoSarNum,videoSarDen);
                } else
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "desc",
                            new Object[]{"CDNStream or surfaceView is empty"});
                break;
            }
            case 5039: {
                int errorCode = (int) obj.getData();
                ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "code", errorCode);
                // The player's integer error is mapped to an RTCErrorCode and raised as an
                // engine-wide error.
                RTCEngineImpl.getInstance().engineError(RTCErrorCode.valueOf(errorCode));
                break;
            }
            case 5043: {
                IRCRTCResultCallback resultCallback_CDN_size_change = (IRCRTCResultCallback) obj.getData(3);
                // A size change is attempted when the CDN stream is subscribed, and also when it
                // is null, in which case changeCDNVideoSize fails with a parameter error. An
                // unsubscribed stream just reports success without changing anything.
                if (room.getCDNStream() == null || ((RCInputStreamImpl) room.getCDNStream()).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED) {
                    int cdn_width = (int) obj.getData(0);
                    int cdn_height = (int) obj.getData(1);
                    int cdn_fps = (int) obj.getData(2);
                    changeCDNVideoSize(cdn_width, cdn_height, cdn_fps, resultCallback_CDN_size_change);
                } else {
                    onSuccessCallback(resultCallback_CDN_size_change);
                    ReportUtil.appRes(ReportUtil.TAG.CHANGE_CDN_VIDEO_SIZE, "code|desc", 0, "CDN stream is not subscribed");
                }
                break;
            }
            case 5044: {
                int width_change_size = (int) obj.getData(1);
                int height_change_size = (int) obj.getData(2);
                int FPS_change_size = (int) obj.getData(3);
                String playbackAddress_change_video_size = (String) obj.getData(4);
                // The player switched to the new address. The server-reported size, FPS and
                // address are recorded before the caller is told it succeeded.
                updateCDNStreamHighestInfo(width_change_size, height_change_size, FPS_change_size, room, playbackAddress_change_video_size);
                onSuccessCallback((IRCRTCResultCallback) obj.getData(0));
                break;
            }
            case 5045:
                // On a failed size change the desired resolution returns to the stream's current
                // resolution and FPS when it is subscribed, or is cleared to zero when it is not,
                // so the next getRTMP does not reuse the rejected request.
                if (room.getCDNStream() != null && ((RCInputStreamImpl) room.getCDNStream()).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED)
                    updateCDNStreamDesiredVideoResolution((RCRTCCDNInputStreamImpl) room.getCDNStream(),
                            room.getCDNStream().getVideoResolution().getWidth(),
                            room.getCDNStream().getVideoResolution().getHeight(),
                            room.getCDNStream().getVideoFps().getFps());
                else updateCDNStreamDesiredVideoResolution((RCRTCCDNInputStreamImpl) room.getCDNStream(), 0, 0, 0);
                onFailedCallback((RTCErrorCode) obj.getData(0), (IRCRTCResultCallback) obj.getData(1));
                break;
            case 5046:
                // Releases the player without touching stream state or calling back.
                if (mEngine.mPlayer != null) {
                    mEngine.mPlayer.release();
                }
                break;
            case 5040:
                playerMute((boolean) obj.getData(0), (IRCRTCResultCallback) obj.getData(1));
                break;
            case 5050:
                // A restore succeeded. Passing -1 keeps the recorded resolution and FPS, and the
                // address is stored only when it is non-empty; a null rtmp from the non-pull_safe
                // path leaves it unchanged.
                updateCDNStreamHighestInfo(-1, -1, -1, room, (String) obj.getData(0));
                onSuccessCallback((IRCRTCResultCallback) obj.getData(1));
                break;
            case 5049:
                // The mute request failed. The stream's mute flag is set to the opposite of the
                // requested value, so mute=false leaves isMute true, and then the failure callback
                // runs.
                if (room.getCDNStream()!=null) {
                    boolean mute_failed = (boolean) obj.getData(1);
                    ((RCRTCCDNInputStreamImpl) room.getCDNStream()).setMute(!mute_failed);
                }
                onFailedCallback((RTCErrorCode) obj.getData(0),(IRCRTCFailedCallback) obj.getData(2));
                break;
            case 5052:
                // A first-frame notice that names its stream and media type directly.
                room.getEventsListener().onReportFirstFrame((RCRTCInputStream) obj.getData(0),
                        (RCRTCMediaType) obj.getData(1));
                break;
            case 5053:
                // A player reconnect request for an explicit stream. Code 5057 below uses the
                // room's current CDN stream instead.
                playerReconnect((RCRTCCDNInputStreamImpl) obj.getData());
                break;
            case 5054:
                playerReconnectSuccess((Object[]) obj.getData());
                break;
            case 5056: {
                // The RTMP fetch for a reconnect failed, so the reconnect ends here. The removal
                // below runs only for response code 60000 and only when a CDN stream is present.
                playerReconnectState = 0;
                int responseCode = (int) obj.getData();
                if (responseCode != 60000) break;
                RCRTCCDNInputStreamImpl inputStream_cache_not_exists = (RCRTCCDNInputStreamImpl) room.getCDNStream();
                boolean CDNNotEmpty = inputStream_cache_not_exists != null;
                ReportUtil.libStatus(ReportUtil.TAG.PLAYER_RECONNECT, "CDNNotEmpty", CDNNotEmpty);
                if (!CDNNotEmpty) break;
                // The CDN stream is detached from the virtual live user. The listener then gets an
                // unpublish event for a new stream object carrying the old stream's server, room
                // type and id, highest resolution and FPS, pull_safe flag and original maximum
                // size.
                if (room.getVirtualLiveUser() != null)
                    ((RCRemoteUserImpl) room.getVirtualLiveUser()).removeCDNStream();
                if (room.getEventsListener() != null)
                    room.getEventsListener().onUnpublishCDNStream(
                            new RCRTCCDNInputStreamImpl(
                                    inputStream_cache_not_exists.getCDNServer(),
                                    room.getRoomType(),
                                    room.getRoomId(),
                                    inputStream_cache_not_exists.getHighestResolution(),
                                    inputStream_cache_not_exists.getHighestFPS(),
                                    inputStream_cache_not_exists.isPull_safe(),
                                    inputStream_cache_not_exists.getOriginalMaximumWidth(),
                                    inputStream_cache_not_exists.getOriginalMaximumHeight()
                            )
                    );
                break;
            }
            case 5057:
                playerReconnect((RCRTCCDNInputStreamImpl) room.getCDNStream());
                break;
            case 5055:
                // Unmute result from playerMute's RTMP fetch, as the array [rtmp, width, height,
                // fps]. When the array is null or empty, rtmp stays null and nothing is recorded
                // before the restore.
                Object[] objMute = (Object[]) obj.getData(0);
                String rtmp = null;
                if (objMute != null && objMute.length > 0)
                {
                    rtmp = (String) objMute[0];
                    updateCDNStreamHighestInfo((int) objMute[1], (int) objMute[2], (int) objMute[3], room, rtmp);
                }
                playerRestore(rtmp, (boolean) obj.getData(1), (IRCRTCResultCallback) obj.getData(2));
                break;
            case 5058:
                // Replays the CDN stream at the given width, height and FPS by fetching a new
                // address for them.
                replay((int) obj.getData(0),(int) obj.getData(1), (int) obj.getData(2));
                break;
            case 5059:
                // Result of replay(): data(0..3) are the server-reported width, height, FPS and
                // address, and data(4..6) the requested width, height and FPS. The outcome of the
                // switch is only logged; no caller callback exists on this path.
                if (mEngine.mPlayer != null) {
                    int fps = (int) obj.getData(2);
                    String path = (String) obj.getData(3);
                    int desiredWidth = (int) obj.getData(4);
                    int desiredHeight = (int) obj.getData(5);
                    int desiredFPS = (int) obj.getData(6);
                    updateCDNStreamHighestInfo((int) obj.getData(0),(int) obj.getData(1), fps, room, path);
                    updateCDNStreamDesiredVideoResolution((RCRTCCDNInputStreamImpl) room.getCDNStream(),
                            desiredWidth, desiredHeight, desiredFPS);
                    mEngine.mPlayer.switchPlaybackAddress(path, fps, new IPlayerPrepareListener() {
                        @Override
                        public void onCompletion() {
                            ReportUtil.libRes(ReportUtil.TAG.PLAYER_STATE, "replay", "onCompletion");
                        }

                        @Override
                        public void onError() {
                            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "replay", new Object[]{"player initialization completed"});
                        }
                    });
                }
                break;
            case 5064:
                // The message is re-tagged as 5075 and deferred before the transition, so the
                // switching state receives it as its own code once it becomes active.
                msg.what = 5075;
                mEngine.deferMessage(msg);
                mEngine.transitionTo(mEngine.mSwitching);
                break;
            case 1011:
            case 10000:
                // Earlier deferred messages are dropped, so this one alone goes on to the next
                // state. releaseRoom(null) then tears down the room and moves to the disconnecting
                // state.
                mEngine.clearDeferredMessage();
                mEngine.deferMessage(msg);
                releaseRoom(null);
                break;
            /** ############ Reconnect ############ */
            case 8000: {
                reconnect();
                break;
            }
            case 8001: {
                // Success of the reconnect resubscribe, which is only logged.
                FinLog.d(TAG, "Live Reconnected onSuccess");
                break;
            }
            case 8002: {
                FinLog.e(TAG, "Live Reconnected Failed: " + obj.getData(0));
                // A failed reconnect resubscribe is raised as an engine-wide RECONNECT_ERROR.
                RTCEngineImpl.getInstance().engineError(RTCErrorCode.RECONNECT_ERROR);
                break;
            }
            case 2010: {
                // Installs the status report listener on mRTCCore; code 2011 below removes it by
                // passing null.
                mEngine.mRTCCore.setRTCStatusReportListener((IRCRTCStatusReportListener) obj.getData());
                break;
            }
            case 2011: {
                mEngine.mRTCCore.setRTCStatusReportListener(null);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    private void replay(final int width, final int height, final int fps) {
        // An empty or missing CDN server ends the replay with only a log entry. The server address
        // comes from the room's current CDN stream.
        String CDNServer = "";
        if (room.getCDNStream() != null)
            CDNServer = ((RCRTCCDNInputStreamImpl) room.getCDNStream()).getCDNServer();
        if (TextUtils.isEmpty(CDNServer)) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE, "replay",  new Object[]{"CDNServer is empty"});
            return;
        }
        SignalManager.getInstance().getCDNUri(CDNServer, getRoomId(), room.getSessionId(), width, height,
                fps, new IRCRTCResultDataCallback<Object[]>() {
                    @Override
                    public void onSuccess(Object[] objects) {
                        String rtmp = (String) objects[0];
                        int width_rtmp = (int) objects[1];
                        int height_rtmp = (int) objects[2];
                        int FPS = (int) objects[3];
                        // Both the server's values and the requested ones go back to the handler,
                        // so code 5059 can record the highest info and the desired resolution
                        // separately.
                        sendMessage(5059, width_rtmp, height_rtmp, FPS, rtmp, width, height, fps);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.PLAYER_STATE,"replay|code",
                                new Object[]{ "CDNServer is empty", errorCode.getValue()});
                    }
                });
    }

    /**
     * objects is null when the stream is not pull_safe; otherwise it is [rtmp, width, height, fps]
     * from getCDNUri, and those values are stored before the restore.
     */
    private void playerReconnectSuccess(Object[] objects) {
        String rtmp_reconnect = null;
        if (objects != null && objects.length > 0)
        {
            rtmp_reconnect = (String) objects[0];
            updateCDNStreamHighestInfo((int) objects[1], (int) objects[2], (int) objects[3], room, rtmp_reconnect);
        }
        ReportUtil.libRes(ReportUtil.TAG.PLAYER_RECONNECT,
                "rtmp|mPlayer", rtmp_reconnect, mEngine.mPlayer != null);
        if (mEngine.mPlayer != null) {
            // With a null rtmp the player is restored without a new address. The result of the
            // restore is only logged.
            mEngine.mPlayer.restore(rtmp_reconnect, new IPlayerPrepareListener() {
                @Override
                public void onCompletion() {
                    ReportUtil.libRes(ReportUtil.TAG.PLAYER_RECONNECT,  "desc","player initialization completed");
                }
                @Override
                public void onError() {
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_RECONNECT, "desc",  new Object[]{"player initialization failed"});
                }
            });
        }
        // The flag is reset as soon as the restore has been started, not when it completes, and
        // also when no player is loaded.
        playerReconnectState = 0;
    }

    /**
     * 播放器重连
     */
    private void playerReconnect(final RCRTCCDNInputStreamImpl inputStreamImpl) {
        // Each guard below only logs and returns, leaving playerReconnectState unchanged: a
        // reconnect in flight, no stream, a stream that is not SUBSCRIBED, or a muted stream.
        if (playerReconnectState == 1) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_RECONNECT, "desc",  new Object[]{"player is reconnecting."});
            return;
        }
        if (inputStreamImpl == null) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_RECONNECT, "desc",  new Object[]{"RCRTCCDNInputStream is empty."});
            return;
        }
        if (inputStreamImpl.getSubscribeState() != RCRTCSubscribeState.SUBSCRIBED) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_RECONNECT, "code|desc",
                    RTCErrorCode.RongRTCCodeParameterError.getValue(), "RCRTCCDNInputStream is not subscribed");
            return;
        }
        if (inputStreamImpl.isMute()) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_RECONNECT, "desc",  new Object[]{"isMute"});
            return;
        }

        // Set before the async request, so a second trigger such as another 1012 or 8000 is turned
        // away until code 5054 or 5056 resets it.
        playerReconnectState = 1;
        boolean isPull_safe = inputStreamImpl.isPull_safe();
        ReportUtil.libTask(ReportUtil.TAG.PLAYER_RECONNECT,
                "CDNServer|Pull_safe", inputStreamImpl.getCDNServer(), isPull_safe);
        // A pull_safe stream needs a freshly fetched RTMP address, which comes back through 5054
        // or 5056. Any other stream is restored on its current address right away.
        if (isPull_safe) {
            getRTMP(inputStreamImpl, new IRCRTCResultDataCallback<Object[]>() {
                @Override
                public void onSuccess(Object[] objects) {
                    sendMessage(5054, objects);
                }
                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    ReportUtil.libError(ReportUtil.TAG.PLAYER_RECONNECT, "code", errorCode.getValue());
                    sendMessage(5056, errorCode.getValue());
                }
            });
        } else {
            playerReconnectSuccess(null);
        }
    }

    private void playerMute(final boolean mute, final IRCRTCResultCallback callback) {
        // Without a CDN stream the request fails with a parameter error, and no mute flag is
        // changed.
        if (room.getCDNStream() == null) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_MUTE, "code|desc",
                    RTCErrorCode.RongRTCCodeParameterError.getValue(), "RCRTCCDNInputStream is empty");
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
            return;
        }
        boolean CDNSubscribed = false;
        if (((RCInputStreamImpl) room.getCDNStream()).getSubscribeState() == RCRTCSubscribeState.SUBSCRIBED)
            CDNSubscribed = true;
        RCRTCCDNInputStreamImpl inputStream = (RCRTCCDNInputStreamImpl) room.getCDNStream();
        ReportUtil.libTask(ReportUtil.TAG.PLAYER_MUTE,
                "mute|CDNSubscribeState", mute, CDNSubscribed);
        if (!CDNSubscribed) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_MUTE, "code|desc",
                    RTCErrorCode.RongRTCCodeParameterError.getValue(), "RCRTCCDNInputStream is not subscribed");
            // For mute=true on an unsubscribed stream, this leaves isMute false before the
            // parameter error is returned. The missing-player case below does the same.
            inputStream.setMute(!mute);
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
            return;
        }
        if (mEngine.mPlayer == null) {
            ReportUtil.libError(ReportUtil.TAG.PLAYER_MUTE, "code",
                    RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getValue());
            inputStream.setMute(!mute);
            onFailedCallback(RTCErrorCode.PLAYER_MODULE_NOT_FOUND, callback);
            return;
        }
        boolean isPull_safe = inputStream.isPull_safe();
        // Muting only pauses the player and succeeds at once. Unmuting a pull_safe stream fetches
        // a fresh RTMP address first, with results arriving as 5055 or 5049; any other stream is
        // restored directly.
        if (mute) {
            mEngine.mPlayer.pause();
            onSuccessCallback(callback);
        } else if (isPull_safe) {
            getRTMP(inputStream, new IRCRTCResultDataCallback<Object[]>() {
                @Override
                public void onSuccess(Object[] objects) {
                    sendMessage(5055, objects, mute, callback);
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    sendMessage(5049, errorCode, mute, callback);
                }
            });
        } else {
            playerRestore(null, mute, callback);
        }
    }

    /**
     * Calls mEngine.mPlayer without a null check; playerMute reaches here only after its own
     * player check. A prepare error reports PLAYER_MODULE_INIT_ERROR through code 5049, which also
     * sets the mute flag back.
     */
    private void playerRestore(final String rtmp, final boolean mute, final IRCRTCResultCallback callback) {
        // The player is restored with the fetched rtmp, which 5050 also stores on the stream. A
        // null rtmp (no pull_safe) keeps the player's current address.
        mEngine.mPlayer.restore(rtmp, new IPlayerPrepareListener() {
            @Override
            public void onCompletion() {
                sendMessage(5050, rtmp, callback);
            }

            @Override
            public void onError() {
                sendMessage(5049, RTCErrorCode.PLAYER_MODULE_INIT_ERROR, mute, callback);
            }
        });
    }

    private void updateCDNStreamHighestInfo(int width, int height, int FPS,
                                            RCRoomImpl roomImpl, String playbackAddress) {
        // Does nothing when the room has no CDN stream. A width of -1 skips both width and height,
        // and an FPS of -1 skips the FPS.
        if (roomImpl.getCDNStream() != null) {
            if (width != -1) {
                ((RCRTCCDNInputStreamImpl) roomImpl.getCDNStream()).setOriginalMaximum(width, height);
                int tmpWidth = width, tmpHeight = height;
                if (width > height) {
                    tmpWidth = height; tmpHeight = width;
                }
                ((RCRTCCDNInputStreamImpl) roomImpl.getCDNStream()).setHighestResolution(
                        RCRTCParamsType.RCRTCVideoResolution.parseVideoResolution(tmpWidth, tmpHeight));
            }
            if (FPS != -1)
                ((RCRTCCDNInputStreamImpl) roomImpl.getCDNStream()).setHighestFPS(RCRTCParamsType.RCRTCVideoFps.parseVideoFps(FPS));
            // An empty or null address never overwrites the current playback address.
            if (!TextUtils.isEmpty(playbackAddress))
                ((RCRTCCDNInputStreamImpl) roomImpl.getCDNStream()).setCurrentPlaybackAddress(playbackAddress);
        }
    }

    private void subscribeCDNStreamSuccess(List<RCRTCInputStream> inputStreamList,
                                           IRCRTCResultCallback callback) {
        // Stays true for an empty list. In that case the player is started and success is
        // returned, with nothing queued.
        boolean isOnlyCDNStream = true;
        for (int i=0;i<inputStreamList.size();i++) {
            // Stops at the first non-CDN stream. Only the CDN streams before it are marked
            // SUBSCRIBED here; for [cdn, video] the CDN stream is marked and the whole list, the
            // CDN entry included, is queued for subscribeStreams.
            if (!(inputStreamList.get(i) instanceof RCRTCCDNInputStream)) {
                isOnlyCDNStream = false;
                break;
            }
            ((RCInputStreamImpl) inputStreamList.get(i)).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
            if (room.getCDNStream() != null)
                ((RCInputStreamImpl) room.getCDNStream()).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
        }
        if (isOnlyCDNStream) {
            ReportUtil.libStatus(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "desc", "Only subscribe to CDN stream successfully");
            if (mEngine.mPlayer != null) {
                mEngine.mPlayer.start();
            }
            onSuccessCallback(callback);
        } else {
            // The queued subscribe receives the full list. subscribeStreams then checks every
            // entry against the room's known streams.
            actionQueue.offer(new PubSubAction(3,
                    inputStreamList,
                    callback) {
                @Override
                protected void execute() {
                    subscribeStreams(getStreams(), getCallback());
                }
            });
        }
    }

    private void pullKV(final String roomId) {
        // Success posts the map as code 2087, which the KV helper handles. Failure is dropped
        // without a report; code 1012 calls pullKV again.
        SignalManager.getInstance().pullKV(roomId, new IRCRTCResultDataCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> data) {
                // 刷新KV
                sendMessage(2087, roomId, data);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
            }
        });
    }

    private void onAddTrack(String userId, String tag, RCRTCMediaType mediaType, MediaStreamTrack track) {
        // The virtual live user wins when its id matches userId; otherwise the regular remote user
        // with that id is used.
        RCRTCRemoteUser remoteUser =
                room.getVirtualLiveUser() != null &&
                        TextUtils.equals(room.getVirtualLiveUser().getUserId(), userId) ?
                        room.getVirtualLiveUser() : room.getRemoteUser(userId);
        if (remoteUser == null) {
            // Neither a missing user nor a missing stream loses the track. It is kept in
            // mCacheStreams until subscribeLiveUrlSuccess adds it to the live user.
            cacheTracks(userId, tag, mediaType, track);
            FinLog.e(TAG, "addTrack Failed: not find remoteUser, userId=" + userId);
            return;
        }
        RCRTCInputStream stream = remoteUser.getStream(tag, mediaType);
        if (stream == null) {
            cacheTracks(userId, tag, mediaType, track);
            FinLog.e(TAG, "addTrack Failed: not find InputStream, tag=" + tag + ", mediaType=" + mediaType);
            return;
        }
        FinLog.d(TAG, "addTrack : " + stream.getUri());
        stream.setTrack(track);
        // Only video tracks raise onVideoTrackAdd; audio tracks are attached silently.
        if (mediaType == RCRTCMediaType.VIDEO)
            room.getEventsListener().onVideoTrackAdd(userId, tag);
    }

    private void cacheTracks(String userId, String tag, RCRTCMediaType mediaType, MediaStreamTrack track) {
        // The id comes from makeStreamId with the same user and tag. Any media type other than
        // AUDIO is cached as a video stream.
        String streamId = RCStreamImpl.makeStreamId(userId, tag);
        boolean isAudio = mediaType == RCRTCMediaType.AUDIO;
        RCRTCInputStream inputStream = isAudio ?
                new RCRTCAudioInputStreamImpl(userId, tag, streamId) :
                new RCVideoInputStreamImpl(userId, tag, streamId);
        inputStream.setTrack(track);
        mCacheStreams.add(inputStream);
    }

    public void subscribeLiveUrl(String liveUrl, final RCRTCAVStreamType avStreamType, final RCRTCLiveCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.SUBSCRIBELIVEURL, "roomId|liveUrl|liveType|simulcast",
                getRoomId(), liveUrl, avStreamType.getMediaType(), avStreamType.getSimulcast());
        // An empty or null URL fails with a parameter error before any request is made.
        if (TextUtils.isEmpty(liveUrl)) {
            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVEURL, 2, "code|desc",
                    new Object[]{RTCErrorCode.RongRTCCodeParameterError.getValue(), "liveUrl is null !"});
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;
        }
        // Every stream the room already subscribes to is sent along with the live URL, together
        // with the session ids.
        mEngine.mRTCCore.subscribeLiveUrl(liveUrl, avStreamType, getRoomId(), room.getAllSubscribedStreams(),
                room.getSessionId(),
                room.getClientSessionId(),
                new IRCRTCResultDataCallback<List<MediaResourceInfo>>() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.SUBSCRIBELIVEURL, "code|desc", errorCode.getValue(), errorCode.getReason());
                        onFailedCallback(errorCode, callBack);
                    }

                    @Override
                    public void onSuccess(List<MediaResourceInfo> mediaResourceInfos) {
                        ReportUtil.libRes(ReportUtil.TAG.SUBSCRIBELIVEURL, "code", ReportUtil.CODE_SUCCESS);
                        // The caller's onSuccess is posted first. The per-stream received
                        // callbacks are posted later, after code 5031 has built the streams on the
                        // handler.
                        postCallback(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onSuccess();
                            }
                        });
                        sendMessage(5031, mediaResourceInfos, avStreamType, callBack);
                    }
                });
    }

    public void subscribeLiveUrlSuccess(List<MediaResourceInfo> mediaResourceInfos, RCRTCAVStreamType avStreamType, final RCRTCLiveCallback callBack) {
        FinLog.d(TAG, "subscribeLiveUrlSuccess: MediaResourceInfo Size is " + mediaResourceInfos.size());
        // When no live user exists yet, one is created from element 0 of the list, so that first
        // subscription needs a non-empty list.
        RCRemoteUserImpl liveUser = (RCRemoteUserImpl) room.getVirtualLiveUser();
        if (liveUser == null) {
            liveUser = (RCRemoteUserImpl) HandleChatRoomKVTools.createUserByMediaInfo(mediaResourceInfos.get(0));
            room.setVirtualLiveUser(liveUser);
        }
        // Tracks that came in before the live user existed become streams of that user. The cache
        // is emptied afterwards, so each cached stream is added only once.
        for (final RCRTCInputStream stream : mCacheStreams) {
            liveUser.addStream(stream);
        }
        mCacheStreams.clear();
        for (MediaResourceInfo mediaResourceInfo : mediaResourceInfos) {
            // An existing stream with the same tag and type is reused, so a repeated subscribe
            // does not create duplicates.
            RCRTCInputStream stream = liveUser.getStream(mediaResourceInfo.getTag(), mediaResourceInfo.getType());
            if (stream == null) {
                stream = mediaResourceInfo.getType() == RCRTCMediaType.AUDIO
                        ? new RCRTCAudioInputStreamImpl(liveUser.getUserId(), mediaResourceInfo)
                        : new RCVideoInputStreamImpl(liveUser.getUserId(), mediaResourceInfo);
                liveUser.addStream(stream);
            }
            // The previous state is captured before the reset to INIT, so the receive methods can
            // tell a new stream from one that was already SUBSCRIBED.
            RCRTCSubscribeState preSubscribeState = ((RCInputStreamImpl)stream).getSubscribeState();
            ((RCInputStreamImpl)stream).setSubscribeState(RCRTCSubscribeState.INIT);
            // 0: audio, 1: video, 2: audio and video
            switch (avStreamType.getMediaType()) {
                case 0:
                    onAudioStreamReceived(callBack, preSubscribeState, stream);
                    break;
                // With type 1 an audio stream fails the guard in onVideoStreamReceived and stays
                // INIT; type 0 does the same to video streams.
                case 1:
                    onVideoStreamReceived(callBack, preSubscribeState, stream, avStreamType);
                    break;
                case 2:
                    if (stream.getMediaType() == RCRTCMediaType.VIDEO)
                        onVideoStreamReceived(callBack, preSubscribeState, stream, avStreamType);
                    else onAudioStreamReceived(callBack, preSubscribeState, stream);
                    break;
                default:
                    break;
            }
        }
    }

    private void onVideoStreamReceived(final RCRTCLiveCallback callBack,
                                       RCRTCSubscribeState preSubscribeState,
                                       final RCRTCInputStream finalStream,
                                       RCRTCAVStreamType avStreamType) {
        // Marks the stream SUBSCRIBED and sets its simulcast type from avStreamType. The app is
        // notified only when the stream was not SUBSCRIBED before, so a resubscribe does not
        // announce it again.
        if (finalStream.getMediaType() != RCRTCMediaType.VIDEO) return;
        ((RCInputStreamImpl)finalStream).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
        ((RCRTCVideoInputStream)finalStream).setStreamType(RCRTCStreamType.valueOf(avStreamType.getSimulcast()));
        if (callBack != null && preSubscribeState != RCRTCSubscribeState.SUBSCRIBED) {
            postCallback(new Runnable() {
                @Override
                public void run() {
                    callBack.onVideoStreamReceived((RCRTCVideoInputStream) finalStream);
                }
            });
            return;
        }
    }

    private void onAudioStreamReceived(final RCRTCLiveCallback callBack,
                                       RCRTCSubscribeState preSubscribeState,
                                       final RCRTCInputStream finalStream) {
        // Works like the video variant, without a stream type. A stream that was already
        // SUBSCRIBED is marked again but not announced.
        if (finalStream.getMediaType() != RCRTCMediaType.AUDIO) return;
        ((RCInputStreamImpl)finalStream).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
        if (callBack != null && preSubscribeState != RCRTCSubscribeState.SUBSCRIBED) {
            postCallback(new Runnable() {
                @Override
                public void run() {
                    callBack.onAudioStreamReceived((RCRTCAudioInputStream) finalStream);
                }
            });
            return;
        }
    }

    public void subscribeStreams(final List<? extends RCRTCInputStream> streams, final IRCRTCResultDataCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS, "roomId|streams",
                room.getRoomId(), ReportUtil.resourceToString(streams));
        // The valid targets are the streams of all remote users plus the room's live streams.
        // Requesting anything outside them fails with SubscribeNotExistResources, and the callback
        // runs directly.
        List<RCRTCInputStream> allInputStreams = new ArrayList<>();
        for (RCRTCRemoteUser remoteUser : room.getRemoteUsers()) {
            allInputStreams.addAll(remoteUser.getStreams());
        }
        List<RCRTCInputStream> liveStreams = room.getLiveStreams();
        if (liveStreams != null) {
            allInputStreams.addAll(liveStreams);
        }
        if (RongRTCUtils.resourceNotExist(allInputStreams, streams)) {
            ReportUtil.libErrorW(ReportUtil.TAG.ENGINESUBSCRIBESTREAMS, RTCErrorCode.RongRTCCodeSubscribeNotExistResources,
                    "roomId", room.getRoomId());
            callBack.onFailed(RTCErrorCode.RongRTCCodeSubscribeNotExistResources);
            return;
        }
        List<IStreamResource> subscribedStreams = room.getAllSubscribedStreams();
        // An existing entry with the same stream id and media type as a requested stream is
        // removed. addAll then puts the requested object in its place, so resubscribing replaces
        // the old entry.
        for (RCRTCInputStream stream : streams) {
            Iterator<IStreamResource> iterator = subscribedStreams.iterator();
            while (iterator.hasNext()) {
                IStreamResource streamResource = iterator.next();
                RCRTCMediaType mediaType = stream.getMediaType();
                if (TextUtils.equals(streamResource.getStreamId(), stream.getStreamId()) && mediaType == streamResource.getMediaType()) {
                    FinLog.d(TAG, "subscribedStreams.Delete duplicate.Uri : " + streamResource.getUri() + " , new :" + stream.getUri());
                    iterator.remove();
                }
            }
        }
        subscribedStreams.addAll(streams);
        // The full merged list is sent each time. Codes 4001 and 4002 bring the result back to the
        // handler.
        onSubScribeStreams(subscribedStreams, callBack, 4001,
                4002,
                ReportUtil.TAG.ENGINESUBSCRIBESTREAMS, getAVStreamType());
    }

    private void onSubscribeStreamSuccess(List<? extends RCRTCInputStream> streams, IRCRTCResultDataCallback callback) {
        // Every stream in the list is marked SUBSCRIBED without checking which were already
        // subscribed. The callback always gets null data.
        for (RCRTCInputStream stream : streams) {
            ((RCInputStreamImpl) stream).setSubscribeState(RCRTCSubscribeState.SUBSCRIBED);
        }
        callback.onSuccess(null);
    }

    private void onSubScribeStreams(final List<? extends IStreamResource> allSubStreams,
                                    final IRCRTCResultDataCallback callback,
                                    final int successCode, final int failedCode,
                                    final ReportUtil.TAG tag, RCRTCAVStreamType avStreamType) {
        // For a plain subscribe, the list that is sent and the list whose state is updated on
        // success are the same.
        onSubScribeStreams(allSubStreams, allSubStreams, callback, successCode, failedCode, tag, avStreamType);
    }

    private void onSubScribeStreams(final List<? extends IStreamResource> allSubStreams,
                                    final List<? extends IStreamResource> updateStreams,
                                    final IRCRTCResultDataCallback callback,
                                    final int successCode, final int failedCode,
                                    final ReportUtil.TAG tag, RCRTCAVStreamType avStreamType) {
        // The server always receives allSubStreams. Only updateStreams travels in the success
        // message, which lets an unsubscribe send the remaining streams while the removed ones get
        // the state change.
        mEngine.mRTCCore.subscribeLiveStream(allSubStreams,
                room.getSessionId(),
                room.getClientSessionId(),
                avStreamType, new IRCRTCResultCallback() {
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        // A null tag, as in reconnect and resubscribeStreams, turns off reporting
                        // on both outcomes.
                        if (tag != null)
                            ReportUtil.libErrorW(tag, errorCode, "roomId", getRoomId());
                        sendMessage(failedCode, errorCode, callback);
                    }

                    @Override
                    public void onSuccess() {
                        if (tag != null)
                            ReportUtil.libRes(tag, getRoomId());
                        sendMessage(successCode, updateStreams, callback);
                    }
                });
    }

    public void unsubscribeStreams(final List<? extends RCRTCInputStream> streams, IRCRTCResultDataCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, "roomId|streams",
                getRoomId(), ReportUtil.resourceToString(streams));

        // 退订需要重新发起一次订阅，然后退订不存在的资源
        List<IStreamResource> subscribedStreams = room.getAllSubscribedStreams();
        // Removal uses equals between the stored resources and the given streams. A requested
        // stream that is not in the list leaves it unchanged.
        subscribedStreams.removeAll(streams);
        onSubScribeStreams(subscribedStreams, streams, callback, 4041,
                4042, ReportUtil.TAG.UNSUBSCRIBEAVSTREAM, getAVStreamType()
        );
    }

    private void onUnsubscribeResourcesSuccess(List<? extends RCRTCInputStream> streams, IRCRTCResultDataCallback callback) {
        for (RCRTCInputStream stream : streams) {
            // Null entries are skipped; every other stream returns to INIT.
            if (stream == null) continue;
            ((RCInputStreamImpl) stream).setSubscribeState(RCRTCSubscribeState.INIT);
        }
        callback.onSuccess(null);
    }

    public void switchStream(final boolean tiny,
                             final List<RCRTCInputStream> streams,
                             final IRCRTCResultDataCallback callback) {
        ReportUtil.libTask(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "roomId|isTiny", getRoomId(), tiny);
        // The type is set before the request, so a failed switch relies on onSwitchStreamFailed to
        // set it back. Every stream in the list must be a video stream, because of the cast.
        for (RCRTCStream stream : streams) {
            ((RCVideoInputStreamImpl) stream).setStreamType(tiny ? RCRTCStreamType.TINY : RCRTCStreamType.NORMAL);
        }
        List<IStreamResource> subStreams = room.getAllSubscribedStreams();

        // A switched stream that was not subscribed yet is added to the list, so the switch also
        // subscribes it. Membership uses equals.
        for (RCRTCInputStream stream : streams) {
            if (!subStreams.contains(stream)) {
                subStreams.add(stream);
            }
        }
        mEngine.mRTCCore.subscribeLiveStream(subStreams,
                room.getSessionId(),
                room.getClientSessionId(),
                getAVStreamType(),
                new IRCRTCResultCallback() {
                    @Override
                    public void onSuccess() {
                        ReportUtil.libRes(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL, "code", ReportUtil.CODE_SUCCESS);
                        sendMessage(3091, streams, callback);
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.libError(ReportUtil.TAG.SWITCHSTREAMTINYORNORMAL,
                                "code|desc", errorCode.getValue(), errorCode.getReason());
                        // The tiny flag travels with the failure so the handler knows which type
                        // to restore.
                        sendMessage(3092, tiny,
                                streams, errorCode, callback);
                    }
                });
    }

    private void onSwitchStreamFailed(boolean tiny,
                                      List<RCRTCStream> streams, RTCErrorCode errorCode,
                                      IRCRTCResultDataCallback callback) {
        // Sets the opposite of the requested type: a failed switch to tiny sets NORMAL again, and
        // a failed switch to normal sets TINY.
        for (RCRTCStream stream : streams) {
            ((RCVideoInputStreamImpl) stream).setStreamType(!tiny ? RCRTCStreamType.TINY : RCRTCStreamType.NORMAL);
        }
        callback.onFailed(errorCode);
    }

    private void reconnect() {
        FinLog.d(TAG, "reConnect");
        // Resubscribes every subscribed stream with no update list. Code 8001 only logs, and 8002
        // raises RECONNECT_ERROR. The player reconnect runs on its own, whatever the resubscribe
        // result.
        onSubScribeStreams(room.getAllSubscribedStreams(), null, 8001,
                8002, null, getAVStreamType());
        playerReconnect((RCRTCCDNInputStreamImpl) room.getCDNStream());
    }

    private RCRTCAVStreamType getAVStreamType() {
        // LIVE_AUDIO rooms ask for audio only; every other room type asks for audio and video.
        if (room.getRoomType() == RCRTCRoomType.LIVE_AUDIO) return RCRTCAVStreamType.AUDIO;
        return RCRTCAVStreamType.AUDIO_VIDEO;
    }

    public void resubscribeStreams() {
        FinLog.d(TAG, "resubscribeStreams");
        // Codes 4003 and 4004 have no case in handleMessage, so their results are returned as
        // unhandled and the stream states stay as they are.
        onSubScribeStreams(room.getAllSubscribedStreams(), null, 4003,
                4004, null, getAVStreamType());
    }

    public void releaseRoom(final IRCRTCResultCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.RELEASEROOM, "roomId", getRoomId());
        // Pending pub/sub actions are dropped first, so none of them runs against a room that is
        // being released.
        actionQueue.clear();
        RongRtcStatMagr.instance.release();
        this.mEngine.version2UserIDs.clear();
        this.mEngine.mDefaultAudioStream.resetStream();
        this.mEngine.mDefaultVideoStream.resetStream();
        room.getLocalUser().release();
        // Room type and both session ids are read before room.release(), because the quit-live
        // request below needs them.
        RCRTCRoomType roomType = room.getRoomType();
        String sessionId = room.getSessionId();
        String clientSessionId = room.getClientSessionId();
        room.release();
        final String roomId = room.getRoomId();
        // A live quit request is sent only when a session id exists; without one it is only
        // logged.
        if (!TextUtils.isEmpty(sessionId)) {
            SignalManager.getInstance().quitLive(null, roomType.getRoomType(), sessionId, clientSessionId, null);
        } else {
            FinLog.w(TAG, "releaseRoom: sessionId is null ");
        }
        // Both outcomes of the viewer quit report success to the caller, so a failed quit does not
        // hold the caller in the room.
        SignalManager.getInstance().viewerQuitRoom(roomId, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                // 走后面的流程，不阻断退出流程
                ReportUtil.libErrorW(ReportUtil.TAG.RELEASEROOM, errorCode, "roomId", roomId);
                onSuccessCallback(callBack);
            }

            @Override
            public void onSuccess() {
                // 走后面的流程，不阻断退出流程
                ReportUtil.libRes(ReportUtil.TAG.RELEASEROOM, roomId);
                onSuccessCallback(callBack);
            }
        });
        // 延后赋值，保证清理资源时能读Room的数据
        room = null;
        mEngine.mRoom = null;
        // The player is released, its looper is quit and the reference is cleared. The next enter
        // loads a new player plugin.
        if (mEngine.mPlayer != null) {
            mEngine.mPlayer.release();
            mEngine.mPlayer.quitLooper();
            mEngine.mPlayer = null;
        }
        mEngine.resetPreSpeakerphoneState();
        // Leaving for the disconnecting state runs exit, which clears the cache and queue and
        // releases the KV helper.
        transitionTo(mEngine.mDisConnectingState);
        FinLog.i(TAG, "releaseAll end");
    }

    private String getRoomId() {
        // Reads the id from the engine rather than from the room field, which releaseRoom sets to
        // null.
        return mEngine.getRoomId();
    }

    @Override
    public void exit() {
        super.exit();
        mCacheStreams.clear();
        actionQueue.clear();
        // Assumes enter ran first, because the KV helper is created only there.
        chatRoomKVTools.release();
    }

    @Override
    public String getName() {
        return TAG;
    }

    // CDN相关开始
    private void subscribeCDNStream(final List<RCRTCInputStream> streams, final IRCRTCResultCallback callBack) {
        // Only the first CDN stream in the list is used. A list without one goes straight to
        // subscribeCDNStreamSuccess, which queues the other streams or, for an empty list,
        // succeeds at once.
        RCRTCCDNInputStream inputStream = null;
        boolean hasCDNInputStream = false;
        for (RCRTCInputStream stream : streams) {
            if (stream instanceof RCRTCCDNInputStream) {
                hasCDNInputStream = true;
                inputStream = (RCRTCCDNInputStream) stream;
                break;
            }
        }
        if (!hasCDNInputStream) {
            ReportUtil.appStatus(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "desc", "No need to subscribe to CDN stream");
            subscribeCDNStreamSuccess(streams, callBack);
            return;
        }
        if (inputStream == null) {
            ReportUtil.appError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc",
                    new Object[]{getRoomId(), RTCErrorCode.RongRTCCodeParameterError.getValue(), "The subscribed CDN stream is empty"});
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;
        }
        // Without a player the desired resolution is cleared before failing, as on the other CDN
        // failure paths.
        if (mEngine.mPlayer == null) {
            updateCDNStreamDesiredVideoResolution((RCRTCCDNInputStreamImpl) room.getCDNStream(), 0, 0, 0);
            ReportUtil.appError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc",
                    new Object[]{getRoomId(), RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getValue(), RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getReason()});
            onFailedCallback(RTCErrorCode.PLAYER_MODULE_NOT_FOUND, callBack);
            return;
        }
        RCRTCCDNInputStreamImpl cdnInputStream = (RCRTCCDNInputStreamImpl) inputStream;
        // The fetched RTMP address, size and FPS come back as code 5047, which prepares the
        // player. A failed fetch comes back as 5034.
        getRTMP((RCRTCCDNInputStreamImpl) inputStream, new IRCRTCResultDataCallback<Object[]>() {
            @Override
            public void onSuccess(Object[] objects) {
                String rtmp = (String) objects[0];
                int width = (int) objects[1];
                int height = (int) objects[2];
                int FPS = (int) objects[3];
                sendMessage(5047, width, height, FPS, rtmp, streams, cdnInputStream, callBack);
            }
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                sendMessage(5034, errorCode, callBack);
            }
        });
    }

    private void playerPrepare(final String rtmp, final int width, final int height, final int FPS,
                               RCRTCCDNInputStream finalInputStream, final List<RCRTCInputStream> streams,
                               final IRCRTCResultCallback callBack) {
        if ((mEngine.mPlayer != null)) {
            // The player gets the stream's own configured FPS when it has one, and the server's
            // FPS otherwise. For a stream set to 15 with the server reporting 30, the player gets
            // 15, while 5033 still records 30 as the highest FPS.
            int tmpFPS = finalInputStream.getVideoFps()==null ? FPS:finalInputStream.getVideoFps().getFps();
            mEngine.mPlayer.prepare(rtmp, finalInputStream.getVideoView(), tmpFPS, 0, new IPlayerPrepareListener() {
                @Override
                public void onCompletion() {
                    // A successful prepare carries the server values and address to code 5033,
                    // which records them and finishes the subscription.
                    sendMessage(5033, streams, callBack, width, height, FPS, rtmp);
                }

                @Override
                public void onError() {
                    ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM,"roomId|code|desc",
                            new Object[]{  getRoomId(), RTCErrorCode.PLAYER_MODULE_INIT_ERROR.getValue(),
                                    RTCErrorCode.PLAYER_MODULE_INIT_ERROR.getReason()} );
                    sendMessage(5034,
                            RTCErrorCode.PLAYER_MODULE_INIT_ERROR, callBack);
                }
            });
        } else {
            ReportUtil.libError(ReportUtil.TAG.SUBSCRIBEAVSTREAM, "roomId|code|desc",
                    new Object[]{getRoomId(), RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getValue(), RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getReason() });
            sendMessage(5034,
                    RTCErrorCode.PLAYER_MODULE_NOT_FOUND, callBack);
        }
    }

    private void unSubscribeStream(List<RCRTCInputStream> streams, IRCRTCResultCallback callBack) {
        boolean hasCDNInputStream = false;
        // Only the first CDN stream is reset, because of the break. Its playback address is
        // emptied, it goes back to INIT and its config is cleared, and the same is done to the
        // room's CDN stream.
        for (RCRTCInputStream stream : streams) {
            if (!(stream instanceof RCRTCCDNInputStream)) continue;
            hasCDNInputStream = true;
            if (stream instanceof RCRTCCDNInputStream) {
                ((RCRTCCDNInputStreamImpl) stream).setCurrentPlaybackAddress("");
                ((RCInputStreamImpl) stream).setSubscribeState(RCRTCSubscribeState.INIT);
                ((RCRTCCDNInputStreamImpl) stream).setStreamConfig(null,null);

                if (room.getCDNStream() != null) {
                    ((RCInputStreamImpl) room.getCDNStream()).setSubscribeState(RCRTCSubscribeState.INIT);
                    ((RCRTCCDNInputStreamImpl) room.getCDNStream()).setCurrentPlaybackAddress("");
                    ((RCRTCCDNInputStreamImpl) room.getCDNStream()).setStreamConfig(null,null);
                }
            }
            break;
        }
        // The player is released whenever a CDN stream was in the list, even when other streams
        // are still queued for unsubscribe.
        if (hasCDNInputStream && mEngine.mPlayer != null) mEngine.mPlayer.release();
        // A list holding only the CDN stream succeeds at once. Any other list, including an empty
        // one, is queued whole for unsubscribeStreams, the CDN entry included.
        if (hasCDNInputStream && streams.size() == 1) {
            ReportUtil.libRes(ReportUtil.TAG.UNSUB_CDN_STREAM, "desc", "Only unsubscribe the CDN stream successfully");
            onSuccessCallback(callBack);
        } else {
            actionQueue.offer(new PubSubAction(5,
                    streams,
                    callBack) {
                @Override
                protected void execute() {
                    unsubscribeStreams(getStreams(), getCallback());
                }
            });
        }
    }

    private void changeCDNVideoSize(int width, int height, final int fps, final IRCRTCResultCallback callback) {
        RCRTCCDNInputStreamImpl cdnStreamImpl = null;
        // The room is taken from mEngine.getRoom(). A missing room or CDN stream fails with a
        // parameter error, and the callback is used only when it is non-null.
        if (mEngine.getRoom() == null
                || (cdnStreamImpl = (RCRTCCDNInputStreamImpl) mEngine.getRoom().getCDNStream()) == null) {
            ReportUtil.appError(ReportUtil.TAG.CHANGE_CDN_VIDEO_SIZE,
                    "roomId|code|desc",
                    new Object[]{
                            getRoomId(), RTCErrorCode.RongRTCCodeParameterError, "room or cdnStream is empty"});
            if (callback != null)
                onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callback);
            return;
        }
        String CDNServer = cdnStreamImpl.getCDNServer();
        String sessionId = room.getSessionId();
        int highestWidth = 0, highestHeight = 0, tmpWidth = 0, tmpHeight = 0;
        // The original maximum size is passed as an upper bound only when both sides are known;
        // otherwise zeros go to the conversion.
        if (cdnStreamImpl.getOriginalMaximumWidth() != 0 && cdnStreamImpl.getOriginalMaximumHeight() != 0) {
            highestWidth = cdnStreamImpl.getOriginalMaximumWidth();
            highestHeight = cdnStreamImpl.getOriginalMaximumHeight();
        }
        int[] resolution = RongRTCUtils.videoResolutionConversion(width, height, highestWidth, highestHeight);
        tmpWidth = resolution[0]; tmpHeight = resolution[1];
        // The converted size and the requested FPS are sent to the server. On success the player
        // switches address with the requested FPS, and code 5044 records the server's values.
        SignalManager.getInstance().getCDNUri(CDNServer, getRoomId(), sessionId,
                tmpWidth, tmpHeight, fps, new IRCRTCResultDataCallback<Object[]>() {
                    @Override
                    public void onSuccess(Object[] objects) {
                        String rtmp = (String) objects[0];
                        int width = (int) objects[1];
                        int height = (int) objects[2];
                        int FPS = (int) objects[3];
                        if (mEngine.mPlayer != null) {
                            mEngine.mPlayer.switchPlaybackAddress(rtmp, fps,
                                    new IPlayerPrepareListener() {
                                @Override
                                public void onCompletion() {
                                    sendMessage(5044, callback, width, height, FPS, rtmp);
                                }

                                @Override
                                public void onError() {
                                    ReportUtil.libError(ReportUtil.TAG.CHANGE_CDN_VIDEO_SIZE, "roomId|code|desc",
                                            new Object[]{getRoomId(), RTCErrorCode.PLAYER_MODULE_INIT_ERROR.getValue(),
                                                    RTCErrorCode.PLAYER_MODULE_INIT_ERROR.getReason()});
                                    sendMessage(5045,
                                            RTCErrorCode.PLAYER_MODULE_INIT_ERROR, callback);
                                }
                            });
                        } else {
                            ReportUtil.libError(ReportUtil.TAG.CHANGE_CDN_VIDEO_SIZE,  "roomId|code|desc",
                                    new Object[]{getRoomId(), RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getValue(),
                                            RTCErrorCode.PLAYER_MODULE_NOT_FOUND.getReason()});
                            sendMessage(5045,
                                    RTCErrorCode.PLAYER_MODULE_NOT_FOUND, callback);
                        }
                    }
                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        sendMessage(5045, errorCode, callback);
                    }
                });
    }

    private void getRTMP(RCRTCCDNInputStreamImpl stream, IRCRTCResultDataCallback<Object[]> callBack) {
        String CDNServer = stream.getCDNServer();
        // Zero stands for unset. The desired size is used only when both sides are positive, FPS
        // is 0 when no desired FPS is stored, and the original maximum is used only when both
        // sides are non-zero.
        int tmpWidth = 0, tmpHeight = 0, FPS = 0, highestWidth = 0, highestHeight = 0;
        if (stream.getDesiredWidth() > 0 && stream.getDesiredHeight() > 0) {
            tmpWidth = stream.getDesiredWidth(); tmpHeight = stream.getDesiredHeight();
        }
        if (stream.getDesiredFPS() != null) {
             FPS = stream.getDesiredFPS().getFps();
        }
        if (stream.getOriginalMaximumWidth() != 0 && stream.getOriginalMaximumHeight() != 0) {
            highestWidth = stream.getOriginalMaximumWidth();
            highestHeight = stream.getOriginalMaximumHeight();
        }
        int[] resolution = RongRTCUtils.videoResolutionConversion(tmpWidth, tmpHeight, highestWidth, highestHeight);
        int width = resolution[0];
        int height = resolution[1];

        // The callback receives the server's result unchanged. Callers read it as [rtmp, width,
        // height, fps].
        SignalManager.getInstance().getCDNUri(CDNServer, getRoomId(),
                room.getSessionId(), width, height, FPS,
                callBack);
    }


    private void updateCDNStreamDesiredVideoResolution(RCRTCCDNInputStreamImpl inputStream,
                                                       int width, int height, int fps) {
        // A null stream is ignored. An fps of 0 is stored as a null FPS and the width and height
        // are stored as given, so (0, 0, 0) clears the desired values, which getRTMP then treats
        // as unset.
        if (inputStream != null) {
            RCRTCParamsType.RCRTCVideoFps videoFps = null;
            if (fps != 0) {
                videoFps = RCRTCParamsType.RCRTCVideoFps.parseVideoFps(fps);
            }
            inputStream.setDesiredVideoResolution(width, height, videoFps);
        }
    }
}
