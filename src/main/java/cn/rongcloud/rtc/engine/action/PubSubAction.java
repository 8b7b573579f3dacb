/*
 * Holds one queued publish/subscribe job: a type code, its streams, an optional extra and the
 * caller's callback. The subclass's execute reports through a fixed wrapper callback. The wrapper
 * forwards the result to the caller and then calls finish, which tells the owning queue so it can
 * run the next job. The queue has to be set with setQueue before the job runs, or finish only
 * records that the job is done.
 */
package cn.rongcloud.rtc.engine.action;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;

import java.util.List;

/**
 * One serialized publish/subscribe job. execute() must end by calling getCallback(), which passes
 * the result on to the original callback and lets the queue start the next action.
 */
public abstract class PubSubAction {
    /**
     * The code the queue's dispatch switches on; 1 is the publish that hasPubAction looks for.
     */
    private final int mType;
    private final List mStreams;
    private final Object mExtra;
    private final IRCRTCFailedCallback mCallback;
    private PubSubActionQueue mQueue;
    private boolean mFinished;

    /**
     * A success reaches the caller as onSuccess(data) for a data callback, as onSuccess() for a
     * plain result callback, and not at all for a failure-only or null callback.
     */
    private final IRCRTCResultDataCallback mResultCallback = new IRCRTCResultDataCallback() {
        @Override
        public void onSuccess(Object data) {
            if (mCallback instanceof IRCRTCResultDataCallback) {
                ((IRCRTCResultDataCallback) mCallback).onSuccess(data);
            } else if (mCallback instanceof IRCRTCResultCallback) {
                ((IRCRTCResultCallback) mCallback).onSuccess();
            }
            finish();
        }

        @Override
        public void onFailed(RTCErrorCode errorCode) {
            if (mCallback != null) {
                mCallback.onFailed(errorCode);
            }
            finish();
        }
    };

    public PubSubAction(int type, List streams, Object extra, IRCRTCFailedCallback callback) {
        mType = type;
        mStreams = streams;
        mExtra = extra;
        mCallback = callback;
    }

    public PubSubAction(int type, List streams, IRCRTCFailedCallback callback) {
        this(type, streams, null, callback);
    }

    protected abstract void execute();

    protected List getStreams() {
        return mStreams;
    }

    protected Object getExtra() {
        return mExtra;
    }

    protected IRCRTCResultDataCallback getCallback() {
        return mResultCallback;
    }

    int getType() {
        return mType;
    }

    void setQueue(PubSubActionQueue queue) {
        mQueue = queue;
    }

    private void finish() {
        // Only the first report advances the queue; a later onSuccess or onFailed still reaches
        // the caller, but finish does nothing more.
        if (!mFinished) {
            mFinished = true;
            if (mQueue != null) {
                mQueue.onFinished(this);
            }
        }
    }
}
