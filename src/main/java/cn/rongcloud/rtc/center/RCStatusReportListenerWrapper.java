package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.report.StatusReport;

import java.util.HashMap;

/**
 * Posts each statistics callback to the callback handler and passes it to the app's listener, if any.
 */
public class RCStatusReportListenerWrapper implements IRCRTCStatusReportListener {
    private final Handler mHandler;
    private final IRCRTCStatusReportListener mListener;

    /**
     * A null listener makes every callback a no-op; with a listener, the handler must be non-null.
     */
    public RCStatusReportListenerWrapper(Handler callbackHandler, IRCRTCStatusReportListener listener) {
        mHandler = callbackHandler;
        mListener = listener;
    }

    @Override
    public void onConnectionStats(final StatusReport statusReport) {
        // No listener: the report is dropped here, not queued for a listener set later.
        if (mListener == null) {
            return;
        }
        // The app's listener runs later, on the handler's thread, with the same report object.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onConnectionStats(statusReport);
            }
        });
    }

    @Override
    public void onAudioReceivedLevel(HashMap<String, String> audioLevel) {
        if (mListener == null) {
            return;
        }
        // The parser reuses its map, so the listener gets a copy.
        final HashMap<String, String> copy = new HashMap<>(audioLevel);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAudioReceivedLevel(copy);
            }
        });
    }

    @Override
    public void onAudioInputLevel(final String audioLevel) {
        if (mListener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onAudioInputLevel(audioLevel);
            }
        });
    }
}
