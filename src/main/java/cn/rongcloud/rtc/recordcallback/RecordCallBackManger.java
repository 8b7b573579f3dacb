package cn.rongcloud.rtc.recordcallback;

import android.media.AudioRecordingConfiguration;

import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.util.List;

/**
 * Watches the system's active recording configurations, so that the recorder can tell when
 * another client records at the same time.
 */
public class RecordCallBackManger {
    private static final String TAG = "RecordCallBackManger";
    /**
     * Volatile so a count written on one thread is seen by the next call on another.
     */
    private volatile int mActiveRecordings;

    public void init() {
        mActiveRecordings = 0;
    }

    public void monitor(List<AudioRecordingConfiguration> configs) {
        // A null list counts as no active recording.
        int count = configs == null ? 0 : configs.size();
        // Logs and reports only on a change. After init, a first list of zero entries reports
        // nothing.
        if (count != mActiveRecordings) {
            FinLog.i(TAG, "active recordings: " + mActiveRecordings + " -> " + count);
            ReportUtil.libStatus(ReportUtil.TAG.RECORDCALLBACKMANGERLOCKER, "count", count);
        }
        mActiveRecordings = count;
    }
}
