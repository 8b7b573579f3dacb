package cn.rongcloud.rtc.sniffer;

import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;

/**
 * Orders the media server hosts by reachability. A sniff finds no extra hosts, so the navigation
 * order stays as it is.
 */
public class SnifferManager {
    private static final String TAG = "SnifferManager";
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final SnifferManager INSTANCE = new SnifferManager();

    public static SnifferManager getInstance() {
        return INSTANCE;
    }

    public void init() {
        FinLog.d(TAG, "init");
    }

    /**
     * Always succeeds at once on the calling thread with an empty host list, so callers keep the
     * navigation order. A null listener is skipped.
     */
    public void snifferServer(String mediaServer, SnifferListener listener) {
        FinLog.d(TAG, "snifferServer: " + mediaServer);
        if (listener != null) {
            listener.onSuccess(new SnifferInfo(new ArrayList<String>()));
        }
    }
}
