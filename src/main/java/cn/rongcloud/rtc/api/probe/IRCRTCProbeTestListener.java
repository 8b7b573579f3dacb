package cn.rongcloud.rtc.api.probe;

import cn.rongcloud.rtc.api.report.StatusReport;
import cn.rongcloud.rtc.base.RTCErrorCode;

/**
 * Results of the network probe test against the media server's echo endpoints.
 */
public interface IRCRTCProbeTestListener {
    /** One statistics snapshot of the probe connection. */
    void onProbeStats(StatusReport report);

    /**
     * The probe ended normally. onProbeFailed is the error ending.
     */
    void onProbeCompleted();

    void onProbeFailed(RTCErrorCode errorCode);
}
