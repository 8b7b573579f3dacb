package cn.rongcloud.rtc.utils;

import cn.rongcloud.rtc.api.report.ReportUserInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Track id to owner lookups for the statistics, filled when SDP offers and answers are handled.
 */
public final class RTCSDPTools {
    /**
     * Keyed by local track id. Read by the once-a-second statistics and removed when a stream is
     * unpublished.
     */
    public static final Map<String, ReportUserInfo> mLocalUserIdTrackIdMap = new ConcurrentHashMap<>();
    /**
     * Keyed by remote track id. An entry goes when its track is disposed.
     */
    public static final Map<String, ReportUserInfo> mRemoteUserIdTrackIdMap = new ConcurrentHashMap<>();

    private RTCSDPTools() {
    }
}
