/*
 * Statistics callbacks: full StatusReport snapshots, received audio levels per user, and an input
 * level given as a string.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.report.StatusReport;

import java.util.HashMap;

public interface IRCRTCStatusReportListener {
    default void onConnectionStats(StatusReport statusReport) {
    }

    /** Keyed by user id; levels "0".."9". */
    default void onAudioReceivedLevel(HashMap<String, String> audioLevel) {
    }

    default void onAudioInputLevel(String audioLevel) {
    }
}
