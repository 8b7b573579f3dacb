/*
 * Moves probe results onto the Handler's thread. Each callback captures its argument in a Runnable
 * and posts it, and the Handler's Looper then calls the wrapped listener in the order posted.
 */
package cn.rongcloud.rtc.api.probe;

import android.os.Handler;

import cn.rongcloud.rtc.api.report.StatusReport;
import cn.rongcloud.rtc.base.RTCErrorCode;

/**
 * Delivers every probe callback to the wrapped listener on the callback handler.
 */
public class RTCProbeTestListenerWrapper implements IRCRTCProbeTestListener {
    /**
     * May be null: each Runnable checks it when it runs, so a null listener turns every callback
     * into a no-op.
     */
    private final IRCRTCProbeTestListener mListener;
    /**
     * Used without a null check, so a null Handler makes the first callback throw
     * NullPointerException.
     */
    private final Handler mHandler;

    public RTCProbeTestListenerWrapper(IRCRTCProbeTestListener callback, Handler callbackHandler) {
        mListener = callback;
        mHandler = callbackHandler;
    }

    @Override
    public void onProbeStats(final StatusReport report) {
        // The boolean from post is ignored, so a report posted after the Handler's Looper has quit
        // never reaches the listener.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onProbeStats(report);
                }
            }
        });
    }

    @Override
    public void onProbeCompleted() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onProbeCompleted();
                }
            }
        });
    }

    @Override
    public void onProbeFailed(final RTCErrorCode errorCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onProbeFailed(errorCode);
                }
            }
        });
    }
}
