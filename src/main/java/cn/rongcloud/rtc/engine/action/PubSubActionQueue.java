/*
 * Serializes publish, unpublish, subscribe and SDP jobs so that one runs at a time. offer appends
 * a job and calls runNext, which takes the head only when nothing is running and runs it
 * synchronously. The job's result callback calls onFinished, which clears the running slot and
 * starts the next job. Typed offers wrap their arguments in an action whose execute calls
 * dispatch, which maps the type code to a method of the in-room state. Publish and unpublish
 * results pass first through announce, so the room's resource key-values are written before the
 * caller hears of success.
 */
package cn.rongcloud.rtc.engine.action;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCRoomImpl;
import cn.rongcloud.rtc.engine.InRoomState;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ResourceTools;

import io.rong.imlib.model.RTCStatusDate;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A FIFO of publish/subscribe actions, run one at a time on the engine thread: the next action
 * starts when the running one reports its result through getCallback().
 */
public class PubSubActionQueue {
    private static final String TAG = "PubSubActionQueue";
    private final InRoomState mState;
    /**
     * Waiting jobs in offer order; the running one is held apart in mRunning, so hasPubAction
     * checks both.
     */
    private final LinkedList<PubSubAction> mActions = new LinkedList<>();
    private PubSubAction mRunning;

    public PubSubActionQueue() {
        this(null);
    }

    // Typed actions (offer(int, ...)) run the matching public method of this state.
    public PubSubActionQueue(InRoomState state) {
        mState = state;
    }

    public void offer(PubSubAction action) {
        // Set before queuing so the job's finish can find this queue.
        action.setQueue(this);
        mActions.add(action);
        // If the queue is idle, the new job starts inside this call, before offer returns.
        runNext();
    }

    public void offer(int type, List streams, IRCRTCFailedCallback callback) {
        offer(type, streams, null, callback);
    }

    public void offer(int type, List streams, Object extra, IRCRTCFailedCallback callback) {
        // A copy: a publish adds the tiny stream to its list, which may be the app's unmodifiable one.
        offer(new PubSubAction(type, streams == null ? null : new ArrayList(streams), extra, callback) {
            @Override
            protected void execute() {
                dispatch(this);
            }
        });
    }

    // Type 9 (leaving another room): the first flag is needExchangeSDP; the second is not used.
    public void offer(int type, List streams, IRCRTCFailedCallback callback, boolean needExchangeSDP, boolean unused) {
        // The flag is stored as the action's extra; dispatch handles type 9 like type 5 and passes
        // it to unsubscribeStreams.
        offer(type, streams, needExchangeSDP, callback);
    }

    /**
     * Drops waiting jobs without calling their callbacks; a job still running may report later,
     * but onFinished ignores it because it is no longer mRunning.
     */
    public void clear() {
        mActions.clear();
        mRunning = null;
    }

    public boolean hasPubAction() {
        if (mRunning != null && mRunning.getType() == 1) {
            return true;
        }
        for (PubSubAction action : mActions) {
            if (action.getType() == 1) {
                return true;
            }
        }
        return false;
    }

    void onFinished(PubSubAction action) {
        // Only the running job may advance the queue, so a late report from a cleared job starts
        // nothing.
        if (action == mRunning) {
            mRunning = null;
            runNext();
        }
    }

    private void runNext() {
        // Returning here while a job runs is what keeps jobs one at a time.
        if (mRunning != null || mActions.isEmpty()) {
            return;
        }
        mRunning = mActions.poll();
        try {
            mRunning.execute();
        } catch (RuntimeException e) {
            FinLog.e(TAG, "action " + mRunning.getType() + " failed: " + e);
            mRunning.getCallback().onFailed(RTCErrorCode.UnknownError);
        }
    }

    /**
     * After a publish (unpublished == null) or an unpublish, the room learns the local user's resources:
     * the "uris" key-value with all published streams and the publish or unpublish resource message, which
     * names only the streams just published (with the tiny stream a publish added) or unpublished.
     */
    private IRCRTCResultDataCallback announce(final PubSubAction action, final List unpublished) {
        return new IRCRTCResultDataCallback() {
            @Override
            public void onSuccess(Object data) {
                RCRoomImpl room = (RCRoomImpl) RTCEngineImpl.getInstance().getRoom();
                // The key-values are written only if the engine still has a room; the caller is
                // told of success either way.
                if (room != null) {
                    List<MediaResourceInfo> all = new ArrayList<>();
                    for (RCRTCOutputStream stream : room.getLocalUser().getStreamsForInternal()) {
                        // Only streams with a uri go into the "uris" value, so streams not yet
                        // published are left out.
                        if (!TextUtils.isEmpty(stream.getUri())) {
                            all.add(new MediaResourceInfo(stream));
                        }
                    }
                    List streams = unpublished == null ? action.getStreams() : unpublished;
                    List<MediaResourceInfo> changed = new ArrayList<>();
                    for (int i = 0; i < streams.size(); i++) {
                        changed.add(new MediaResourceInfo((RCRTCOutputStream) streams.get(i)));
                    }
                    String name = unpublished == null ? PublishResourceMessage.OBJECT_NAME : UnPublishResourceMessage.OBJECT_NAME;
                    SignalManager.getInstance().rtcSetUserResource(room.getRoomId(),
                            new RTCStatusDate[]{ResourceTools.getStatusDate("uris", ResourceTools.getURIS(all, false, ""))},
                            "RCRTC:TotalContentResources",
                            new RTCStatusDate[]{ResourceTools.getStatusDate(name, ResourceTools.getURIS(changed, true, ""))}, null);
                }
                action.getCallback().onSuccess(data);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                // A failed publish or unpublish writes nothing and fails the job.
                action.getCallback().onFailed(errorCode);
            }
        };
    }

    private void dispatch(PubSubAction action) {
        List streams = action.getStreams();
        Object extra = action.getExtra();
        // A queue built without a state fails every typed job at once with ILLEGALSTATE, and the
        // queue moves on.
        if (mState == null) {
            action.getCallback().onFailed(RTCErrorCode.ILLEGALSTATE);
            return;
        }
        switch (action.getType()) {
            case 1:
                mState.publishStreams(streams, announce(action, null));
                break;
            case 2:
                mState.unpublishedStreams(streams, announce(action, streams));
                break;
            case 3:
                mState.subscribeStreams(streams, action.getCallback());
                break;
            case 4:
                mState.resubscribeStreams(action.getCallback());
                break;
            case 5:
            case 9:
                // A missing extra counts as true, so offer(9, streams, cb, false, x) passes false.
                // A non-Boolean extra throws ClassCastException, which runNext turns into
                // UnknownError.
                mState.unsubscribeStreams(streams, extra == null || (Boolean) extra, "", action.getCallback());
                break;
            case 6:
                // The extra must be a Boolean here; a null one throws on unboxing, and runNext
                // fails the job with UnknownError.
                mState.switchStream((Boolean) extra, streams, action.getCallback());
                break;
            case 7:
                mState.exchangeVideoSize(action.getCallback());
                break;
            case 8:
                mState.joinOtherExchangeRemoteSDP(action.getCallback());
                break;
            case 10:
                mState.reExchangeSDP(action.getCallback());
                break;
            default:
                // An unknown code fails at once, so the queue does not wait for a result that
                // never comes.
                FinLog.e(TAG, "unknown action type " + action.getType());
                action.getCallback().onFailed(RTCErrorCode.ILLEGALSTATE);
                break;
        }
    }
}
