/*
 * Moves engine events onto the thread of the given Handler and relays them to the app's current
 * listener. Each callback posts a Runnable that reads the volatile listener only when it runs, so
 * setEventsListener or release also applies to events already queued but not yet run. With no
 * listener set, the event is dropped.
 */
package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.base.RCRTCAudioEventCode;
import cn.rongcloud.rtc.base.RCRTCConnectionState;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCVideoEventCode;
import cn.rongcloud.rtc.base.RTCErrorCode;

/**
 * Posts each engine event to the callback handler and passes it to the app's listener, if any.
 */
public class RCEngineEventListenerWrapper implements IRCRTCEngineEventListener {
    private final Handler mHandler;
    /**
     * The field is volatile because it is set from the caller's thread and read on the handler's
     * thread.
     */
    private volatile IRCRTCEngineEventListener mListener;

    public RCEngineEventListenerWrapper(Handler callbackHandler, IRCRTCEngineEventListener listener) {
        mHandler = callbackHandler;
        mListener = listener;
    }

    public void setEventsListener(IRCRTCEngineEventListener listener) {
        mListener = listener;
    }

    /**
     * After release, queued and later events are still posted but reach no one; the handler itself
     * is kept.
     */
    public void release() {
        mListener = null;
    }

    @Override
    public void onError(final RTCErrorCode errorCode) {
        // Posting, rather than calling directly, runs the listener on the handler's thread instead
        // of the caller's, and posts to one Handler run in the order they were posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is copied to a local so that a release() between the null check and
                // the call cannot make the call hit null.
                IRCRTCEngineEventListener listener = mListener;
                if (listener != null) {
                    listener.onError(errorCode);
                }
            }
        });
    }

    @Override
    public void onKicked(final String roomId, final RCRTCParamsType.RCRTCKickedReason kickedReason) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IRCRTCEngineEventListener listener = mListener;
                if (listener != null) {
                    listener.onKicked(roomId, kickedReason);
                }
            }
        });
    }

    @Override
    public void onConnectionStateChanged(final RCRTCConnectionState state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IRCRTCEngineEventListener listener = mListener;
                if (listener != null) {
                    listener.onConnectionStateChanged(state);
                }
            }
        });
    }

    @Override
    public void onLocalAudioEventNotify(final RCRTCAudioEventCode event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IRCRTCEngineEventListener listener = mListener;
                if (listener != null) {
                    listener.onLocalAudioEventNotify(event);
                }
            }
        });
    }

    @Override
    public void onLocalVideoEventNotify(final RCRTCVideoEventCode event) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IRCRTCEngineEventListener listener = mListener;
                if (listener != null) {
                    listener.onLocalVideoEventNotify(event);
                }
            }
        });
    }
}
