/*
 * Turns each batch of connection stats reports into a StatusReport holding per-stream send and
 * receive figures, link bit rates, round-trip time, network and bandwidth values, and also
 * collects per-user received audio levels and the local input audio level. parseStatusReport walks
 * the reports once. It sorts ssrc reports into receive or send beans by looking up their track ids
 * in the remote and local track maps of RTCSDPTools. It then derives per-stream bit rate and loss
 * rate by subtracting the figures of the report kept from the previous call. That previous report
 * and the running packet counters are instance state, so calls must come in time order on one
 * instance, and every call moves the baseline. parseAndCallback also writes monitoring logs
 * through ReportUtil and then passes the results to the listener.
 */
package cn.rongcloud.rtc.api.report;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.engine.report.StatusAudio;
import cn.rongcloud.rtc.engine.report.StatusRecvAudio;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetUtils;
import cn.rongcloud.rtc.utils.RTCSDPTools;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.ResourceTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Not synchronized, so one instance should be driven from a single thread because every parse
 * rewrites its counters and baseline.
 */
public class StatusReportParser {
    /**
     * Received audio level per remote user id, as a string from the level table. It is cleared at
     * the start of every parse, and the same map object is handed to the listener, so a listener
     * that keeps it sees it emptied and refilled by the next parse.
     */
    private HashMap<String, String> audioReceivedLevel = new HashMap<>();
    /**
     * Local input audio level from the last audio send report that carried one. Parsing does not
     * reset it, so it keeps the older value when a batch has no such report.
     */
    private String audioInputLevel;

    /**
     * Reset to zero on every parse.
     */
    private int packetSendLossRate = 0;
    /**
     * Receive loss percentage over the interval since the previous parse, computed after the
     * report loop from the totals below.
     */
    private int packetRcvLossRate = 0;
    /**
     * Packet count from the last send report parsed. It is overwritten per report, not summed.
     */
    int packetsSent = 0;
    int packetsSendLost = 0;
    /**
     * Stored for the next interval but not compared in the shown code.
     */
    int packetsSent_lastTime = 0;
    int packetsSendLost_lastTime = 0;
    /**
     * Sums of packetsReceived and packetsLost over all receive ssrc reports in the current batch,
     * including reports whose track has no known user. Both are zeroed at the start of each parse.
     */
    int packetsRcv = 0;
    int packetsRcvLost = 0;
    /**
     * Totals from the previous parse, used to turn the cumulative receive counters into
     * per-interval differences.
     */
    int packetsRcv_lastTime = 0;
    int packetsRcvLost_lastTime = 0;
    /**
     * Maps a raw audio level to a coarser level by index raw / 1000. For example, 5500 gives index
     * 5, which yields 4, and 21000 gives index 21, which yields 8. The table has 33 entries, so
     * only raw values from 0 to 32999 index inside it.
     */
    int[] currentLevel = {0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};

    /**
     * Report types and value names matched while parsing. The two bracketed constants are not
     * value names; they are searched for as substrings of a report's toString() text to detect
     * audio reports and the active candidate pair.
     */
    private static final String ssrc = "ssrc";
    private static final String packetsReceived = "packetsReceived";
    private static final String googTrackId = "googTrackId";
    private static final String googCodecName = "googCodecName";
    private static final String mediaType = "mediaType";
    private static final String googRtt = "googRtt";
    private static final String bytesReceived = "bytesReceived";
    private static final String googFrameRateReceived = "googFrameRateReceived";
    private static final String googFrameWidthReceived = "googFrameWidthReceived";
    private static final String googFrameHeightReceived = "googFrameHeightReceived";
    private static final String packetsLost = "packetsLost";
    private static final String mediaType_audio = "[mediaType: audio]";
    private static final String packetsSentStr = "packetsSent";
    private static final String googFrameHeightSent = "googFrameHeightSent";
    private static final String googFrameRateSent = "googFrameRateSent";
    private static final String googFrameWidthSent = "googFrameWidthSent";
    private static final String bytesSent = "bytesSent";
    private static final String googCandidatePair = "googCandidatePair";
    private static final String googActiveConnection_true = "[googActiveConnection: true]";
    private static final String audioOutputLevel = "audioOutputLevel";
    private static final String audioInputLevelStr = "audioInputLevel";
    private static final String googJitterReceived = "googJitterReceived";
    private static final String googFirsReceived = "googFirsReceived";
    private static final String googRenderDelayMs = "googRenderDelayMs";
    private static final String codecImplementationName = "codecImplementationName";
    private static final String localcandidate = "localcandidate";
    private static final String networkType = "networkType";
    private static final String ipAddress = "ipAddress";
    private static final String VideoBwe = "VideoBwe";
    private static final String googLocalAddress = "googLocalAddress";
    private static final String googAvailableSendBandwidth = "googAvailableSendBandwidth";
    private static final String googAvailableReceiveBandwidth = "googAvailableReceiveBandwidth";
    private static final String packetsDiscardedOnSend = "packetsDiscardedOnSend";
    private static final String googNacksReceived = "googNacksReceived";
    private static final String googPlisReceived = "googPlisReceived";
    private static final String googLocalCandidateType = "googLocalCandidateType";

    /**
     * Report from the previous parse, used as the baseline for bit-rate and loss differences. It
     * starts as a freshly built report and is replaced at the end of every parse.
     */
    private StatusReport preStatusReport = new StatusReport();

    /**
     * Applies the level table to a raw level string. For example, "3500" gives index 3 and returns
     * 3. A non-numeric string throws NumberFormatException, and a value of 33000 or more (or -1000
     * or less) throws ArrayIndexOutOfBoundsException, both to the caller.
     */
    public int getAudioInputLevel(String audio) {
        int pos = Integer.valueOf(audio) / 1000;
        return currentLevel[pos];
    }

    /**
     * Parses and logs before checking the listener, so the baseline and the monitoring logs
     * advance even when no listener is set. The listener then gets the connection stats, the
     * received-level map and the input level, in that order.
     */
    public void parseAndCallback(StatsReport[] reports, IRCRTCStatusReportListener listener) {
        StatusReport statusReport = parseStatusReport(reports);
        reportLog(statusReport);
        if (listener == null) {
            return;
        }
        listener.onConnectionStats(statusReport);
        listener.onAudioReceivedLevel(audioReceivedLevel);
        listener.onAudioInputLevel(audioInputLevel);
    }

    /**
     * Static, so it is shared by every parser instance. It holds the stream ids whose
     * zero-bit-rate receive state has been logged and not yet cleared by a recovery log.
     */
    private static List<String> reportedIds = new ArrayList<>();

    /**
     * Logs loss for video sends, audio sends, audio receives and video receives, in that order.
     * Bit-rate stall logging applies only to the receive maps, because it checks isSend.
     */
    private static void reportLog(StatusReport statusReport) {
        reportPacketLostRate(statusReport.statusVideoSends);
        reportPacketLostRate(statusReport.statusAudioSends);
        reportPacketLostRate(statusReport.statusAudioRcvs);
        reportPacketLostRate(statusReport.statusVideoRcvs);
    }

    /**
     * Logs any stream whose loss rate exceeds 25 percent on every call. For receive streams, it
     * logs a bit rate of zero or less once, then stays silent until the bit rate turns positive.
     * At that point it logs again and forgets the id, so the next stall is logged anew.
     */
    private static void reportPacketLostRate(HashMap<String, StatusBean> statusBeanHashMap) {
        if (statusBeanHashMap == null || statusBeanHashMap.isEmpty()) {
            return;
        }
        for (StatusBean bean : statusBeanHashMap.values()) {
            if (bean.packetLostRate > 25) {
                ReportUtil.libStatus(ReportUtil.TAG.MONITORLOSSSTAT, "trackId|packetLostRate|isSend",
                        getTrackId(bean), bean.packetLostRate, bean.isSend);
            }
            if (!bean.isSend) {
                if (bean.bitRate <= 0 && !contains(bean.id)) {
                    ReportUtil.libStatus(ReportUtil.TAG.MONITORRECEIVESTAT, "trackId|bitRate", getTrackId(bean), bean.bitRate);
                    reportedIds.add(bean.id);
                } else if (bean.bitRate > 0 && contains(bean.id)) {
                    ReportUtil.libStatus(ReportUtil.TAG.MONITORRECEIVESTAT, "trackId|bitRate", getTrackId(bean), bean.bitRate);
                    // remove
                    for (String id : reportedIds) {
                        if (TextUtils.equals(id, bean.id)) {
                            // The loop breaks straight after remove, which keeps the for-each
                            // iterator from being advanced over the changed list.
                            reportedIds.remove(id);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the track label used in the logs. For example, id "s1" with mediaType "video" becomes
     * "s1_video", and an empty mediaType leaves just "s1".
     */
    private static String getTrackId(StatusBean bean) {
        return TextUtils.isEmpty(bean.mediaType) ?
                bean.id :
                bean.id + "_" + bean.mediaType;
    }

    /**
     * Linear search of the shared list. An id that is null throws NullPointerException here.
     */
    private static boolean contains(String id) {
        for (String v : reportedIds) {
            if (id.equals(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the same parse as parseAndCallback, without logs or callbacks. It still replaces the
     * baseline and the previous-interval counters, so interleaving it with parseAndCallback
     * shortens the interval that the next call measures.
     */
    public StatusReport getParseResult(StatsReport[] reports) {
        return parseStatusReport(reports);
    }

    /**
     * Builds a new StatusReport from one batch. Per-call totals are reset first, while the
     * previous report and the last-time counters carry over from the prior call to give interval
     * differences.
     */
    private StatusReport parseStatusReport(StatsReport[] reports) {
        packetSendLossRate = 0;
        packetRcvLossRate = 0;
        packetsRcv = 0;
        packetsRcvLost = 0;
        StatusReport statusReport = new StatusReport();
        audioReceivedLevel.clear();
        statusReport.bitRateRcv = 0l;
        statusReport.bitRateSend = 0l;

        ReportUserInfo reportUserInfo = null;
        // Each report is parsed inside its own try block, so an exception from a bad value or an
        // out-of-table level is logged and the remaining reports are still processed.
        for (StatsReport statsReport : reports) {
            try {
                String trackId = "";
                // An ssrc report is treated as a receive stream if its text mentions
                // packetsReceived, and as a send stream if it mentions packetsSent. Both checks
                // run, so one report matching both would produce a bean of each kind.
                if (statsReport.type.equals(ssrc)) {
                    if (statsReport.toString().contains(packetsReceived)) {         //Collect subscription information
                        StatusBean statusBean = new StatusBean();
                        statusBean.isSend = false;
                        for (StatsReport.Value v : statsReport.values) {
                            switch (v.name) {
                                case googTrackId:
                                    trackId = v.value;
                                    break;
                                case googCodecName:
                                    statusBean.codecName = v.value;
                                    break;
                                case mediaType:
                                    statusBean.mediaType = v.value;
                                    break;
                                case googRtt:
                                    statusBean.rtt = toInt(v.value);
                                    break;
                                case bytesReceived:
                                    // Turns a cumulative byte count into kilobits using 1024. For
                                    // example, 128000 bytes gives 1024000 bits, and 1024000 / 1024
                                    // = 1000. An unparsable value becomes -1, giving a result of 0
                                    // after integer division.
                                    statusBean.totalBitRate = (toLong(v.value) * 8) / 1024;
                                    break;
                                case googFrameRateReceived:
                                    statusBean.frameRate = toInt(v.value);
                                    break;
                                case googFrameWidthReceived:
                                    statusBean.frameWidth = toInt(v.value);
                                    break;
                                case googFrameHeightReceived:
                                    statusBean.frameHeight = toInt(v.value);
                                    break;
                                case packetsLost:
                                    statusBean.packetsLost = toLong(v.value);
                                    // Added to the batch-wide total before the track lookup, so
                                    // streams without a known user still count toward
                                    // packetRcvLossRate.
                                    packetsRcvLost += toInt(v.value);
                                    break;
                                case packetsReceived:
                                    statusBean.packets = toLong(v.value);
                                    packetsRcv += toInt(v.value);
                                    break;
                                case googJitterReceived:
                                    statusBean.jitterReceived = toInt(v.value);
                                    break;
                                case googFirsReceived:
                                    statusBean.firstReceived = toInt(v.value);
                                    break;
                                case googRenderDelayMs:
                                    statusBean.renderDelayMs = toInt(v.value);
                                    break;
                                case audioOutputLevel:
                                    // The same level table lookup as getAudioInputLevel. An
                                    // out-of-range or non-numeric level throws, which ends this
                                    // report's parse in the catch block.
                                    int pos = Integer.valueOf(v.value) / 1000;
                                    statusBean.audioLevel = currentLevel[pos];
                                    break;
                                case codecImplementationName:
                                    statusBean.codecImplementationName = v.value;
                                    break;
                                case googNacksReceived:
                                    statusBean.nacksReceived = v.value;
                                    break;
                                case googPlisReceived:
                                    statusBean.plisReceived = v.value;
                                    break;
                            }
                        }
                        if(null == trackId) {
                            throw new IllegalArgumentException("TrackId is empty.");
                        }
                        // Only tracks found in the remote map reach the per-stream maps; unmapped
                        // ones are dropped here. The stream id from the map becomes the key, so
                        // several ssrc reports can land on one id.
                        reportUserInfo = RTCSDPTools.mRemoteUserIdTrackIdMap.get(trackId);
                        if(reportUserInfo != null) {
                            statusBean.uid = reportUserInfo.getUserId();
                            statusBean.id = reportUserInfo.getMediaStreamId();
                            statusBean.streamType = ResourceTools.getSteamType(reportUserInfo.getMediaStreamId(), reportUserInfo.getTag());
                            statusBean.tag = reportUserInfo.getTag();
                            reportUserInfo = null;
                            if (statsReport.toString().contains(mediaType_audio)) {              //for calculate packetLostRate
                                if (statusReport.statusAudioRcvs.get(statusBean.id) == null) {
                                    statusReport.statusAudioRcvs.put(statusBean.id, statusBean);
                                } else {
                                    // When a stream id is already present, the new bean takes over
                                    // the entry after adding the earlier bean's totalBitRate and
                                    // packetsLost to its own. Its packets count is not combined.
                                    statusBean.totalBitRate += statusReport.statusAudioRcvs.get(statusBean.id).totalBitRate;
                                    statusBean.packetsLost += statusReport.statusAudioRcvs.get(statusBean.id).packetsLost;
                                    statusReport.statusAudioRcvs.put(statusBean.id, statusBean);
                                }
                            } else {
                                if (statusReport.statusVideoRcvs.get(statusBean.id) == null) {        //    for calculate packetLostRate
                                    statusReport.statusVideoRcvs.put(statusBean.id, statusBean);
                                } else {
                                    statusBean.totalBitRate += statusReport.statusVideoRcvs.get(statusBean.id).totalBitRate;
                                    statusBean.packetsLost += statusReport.statusVideoRcvs.get(statusBean.id).packetsLost;
                                    statusReport.statusVideoRcvs.put(statusBean.id, statusBean);
                                }
                            }
                        }
                    }
                    if (statsReport.toString().contains(packetsSentStr)) {		//Collect push flow information
                        StatusBean statusBean = new StatusBean();
                        statusBean.isSend = true;
                        for (StatsReport.Value v : statsReport.values) {
                            switch (v.name) {
                                case googCodecName:
                                    statusBean.codecName = v.value;
                                    break;
                                case googTrackId:
                                    trackId = v.value;
                                    break;
                                case mediaType:
                                    statusBean.mediaType = v.value;
                                    break;
                                case googFrameHeightSent:
                                    statusBean.frameHeight = toInt(v.value);
                                    break;
                                case googFrameRateSent:
                                    statusBean.frameRate = toInt(v.value);
                                    break;
                                case googFrameWidthSent:
                                    statusBean.frameWidth = toInt(v.value);
                                    break;
                                case googRtt:
                                    statusBean.rtt = toInt(v.value);
                                    break;
                                case bytesSent:
                                    statusBean.totalBitRate = (toLong(v.value) * 8) / 1024;
                                    break;
                                case packetsLost:
                                    statusBean.packetsLost = toLong(v.value);
                                    // Assigned rather than summed, so after the loop it holds the
                                    // value from the last send report parsed.
                                    packetsSendLost = toInt(v.value);
                                    break;
                                case packetsSentStr:
                                    statusBean.packets = toLong(v.value);
                                    packetsSent = toInt(v.value);
                                    break;
                                case googJitterReceived:
                                    statusBean.jitterReceived = toInt(v.value);
                                    break;
                                case googFirsReceived:
                                    statusBean.firstReceived = toInt(v.value);
                                    break;
                                case codecImplementationName:
                                    statusBean.codecImplementationName = v.value;
                                    break;
                                case googNacksReceived:
                                    statusBean.nacksReceived = v.value;
                                    break;
                                case googPlisReceived:
                                    statusBean.plisReceived = v.value;
                                    break;
                                case audioInputLevelStr:
                                    int pos = Integer.valueOf(v.value) / 1000;
                                    statusBean.audioLevel = currentLevel[pos];
                                    break;
                            }
                        }
                        // Looks up the local track map, and the user id comes from the engine. A
                        // send report whose track is not mapped is not stored.
                        reportUserInfo = RTCSDPTools.mLocalUserIdTrackIdMap.get(trackId);
                        if(reportUserInfo != null){
                            statusBean.id = reportUserInfo.getMediaStreamId();
                            statusBean.uid = RTCEngineImpl.getInstance().getUserId();
                            statusBean.streamType = ResourceTools.getSteamType(statusBean.id, reportUserInfo.getTag());
                            statusBean.tag = reportUserInfo.getTag();
                            reportUserInfo = null;
                            if (statsReport.toString().contains(mediaType_audio)) {
                                // Send beans with the same stream id replace each other without
                                // the summing used on the receive side.
                                statusReport.statusAudioSends.put(statusBean.id, statusBean);
                            } else {
                                statusReport.statusVideoSends.put(statusBean.id, statusBean);
                            }
                        }
                    }
                }
                // Only the candidate pair whose text marks it as the active connection feeds the
                // link totals and rtt.
                if ((statsReport.type.equals(googCandidatePair))) {                         //Collect RTT data for the primary tunnel
                    if (statsReport.toString().contains(googActiveConnection_true)) {
                        for (StatsReport.Value v : statsReport.values) {
                            if (v.name.equals(bytesReceived)) {
                                // The link bit rate is this total minus the previous parse's
                                // total, floored at 0. For example, a previous total of 500 and a
                                // current total of 800 give 300. A counter that went down gives 0.
                                statusReport.bitRateTotalRcv = (toLong(v.value) * 8) / 1024;
                                statusReport.bitRateRcv = Math
                                        .max(0, statusReport.bitRateTotalRcv
                                                - preStatusReport.bitRateTotalRcv);
                            }
                            if (v.name.equals(bytesSent)) {
                                statusReport.bitRateTotalSend = (toLong(v.value) * 8) / 1024;
                                statusReport.bitRateSend = Math
                                        .max(0, statusReport.bitRateTotalSend - preStatusReport.bitRateTotalSend);
                            }
                            if (v.name.equals(googRtt)) {
                                statusReport.rtt = toInt(v.value);
                            }
                        }
                    }
                }

                if ((statsReport.type.equals(ssrc))
                        && (statsReport.toString().contains(mediaType_audio))) {            //Collect the volume of the subscription and push stream
                    // Keyed by the user id mapped from the track. With no mapping, the entry is
                    // stored under whatever userID the new StatusRecvAudio holds.
                    if (statsReport.toString().contains(packetsReceived)) {
                        StatusRecvAudio statusReportRecv = new StatusRecvAudio();
                        for (StatsReport.Value v : statsReport.values) {
                            switch (v.name) {
                                case googTrackId:
                                    trackId = v.value;
                                    statusReportRecv.googTrackId = trackId;
                                    break;
                                case audioOutputLevel:
                                    int pos = Integer.valueOf(v.value) / 1000;
                                    statusReportRecv.audioOutputLevel = String.valueOf(currentLevel[pos]);
                                    break;
                            }
                        }
                        ReportUserInfo userInfo = RTCSDPTools.mRemoteUserIdTrackIdMap.get(statusReportRecv.googTrackId);
                        if (userInfo != null) {
                            statusReportRecv.userID = userInfo.getUserId();
                        }
                        audioReceivedLevel.put(statusReportRecv.userID, statusReportRecv.audioOutputLevel);
                    }
                    if (statsReport.toString().contains(packetsSentStr)) {
                        StatusAudio statusReportAudio = new StatusAudio();
                        for (StatsReport.Value v : statsReport.values) {
                            if (v.name.equals(audioInputLevelStr)) {
                                int pos = Integer.valueOf(v.value) / 1000;
                                statusReportAudio.audioInputLevel = String.valueOf(currentLevel[pos]);
                            }
                        }
                        // Overwritten by each audio send report in the batch, so the last one
                        // wins.
                        audioInputLevel = statusReportAudio.audioInputLevel;
                    }
                }

                // This pass is not limited to the active pair, so any candidate pair report can
                // set these fields, and the last one read wins.
                if (statsReport.type.equals(googCandidatePair)) {
                    for (StatsReport.Value v : statsReport.values) {
                        switch (v.name) {
                            case googLocalAddress:
                                // Scans the same report's values again and takes the local address
                                // only when that report's local candidate type equals "prflx".
                                for (StatsReport.Value tmp : statsReport.values) {
                                    if (TextUtils.equals(googLocalCandidateType, tmp.name) && TextUtils.equals("prflx", tmp.value)) {
                                        statusReport.ipAddress = v.value;
                                    }
                                }
                                break;
                            case packetsDiscardedOnSend:
                                statusReport.packetsDiscardedOnSend = v.value;
                                break;
                        }
                    }
                }
                if (statsReport.type.equals(localcandidate)) {
                    for (StatsReport.Value v : statsReport.values) {
                        switch (v.name) {
                            case networkType:
                                // The network type is read from the device through NetUtils, not
                                // from the stat's value. The stat only triggers the lookup.
                                statusReport.networkType = NetUtils.getNetworkStrState(RTCEngineImpl.getInstance().getContext());
                                break;
                        }
                    }
                }
                // The bandwidth values are kept as the raw strings from the report.
                if (statsReport.type.equals(VideoBwe)) {
                    for (StatsReport.Value v : statsReport.values) {
                        switch (v.name) {
                            case googAvailableReceiveBandwidth:
                                statusReport.availableReceiveBandwidth = v.value;
                                break;
                            case googAvailableSendBandwidth:
                                statusReport.availableSendBandwidth = v.value;
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                FinLog.e("StatusReportParser", e.getMessage());
            }
        }
        //Calculate the packet loss rate
        if ((packetsRcv - packetsRcv_lastTime) >= 0 && (packetsRcvLost - packetsRcvLost_lastTime) >= 0) {
            // No new packets since the last parse counts as 100 percent loss. Otherwise the rate
            // is new lost × 100 / (new received + new lost). For example, received going from 1000
            // to 1100 and lost from 20 to 30 gives 10 × 100 / 110 = 9. If either difference is
            // negative, the previous rate is left unchanged.
            if (packetsRcv - packetsRcv_lastTime == 0) {
                packetRcvLossRate = 100;
            } else {
                packetRcvLossRate = (packetsRcvLost - packetsRcvLost_lastTime) * 100 / ((packetsRcv - packetsRcv_lastTime) + (packetsRcvLost - packetsRcvLost_lastTime));
            }
        }
        // Saved even when the rate was not updated, so the next interval starts from these totals.
        packetsRcv_lastTime = packetsRcv;
        packetsRcvLost_lastTime = packetsRcvLost;

        Iterator<Map.Entry<String, StatusBean>> videoRcvIterator = statusReport.statusVideoRcvs.entrySet().iterator();
        while (videoRcvIterator.hasNext()) {
            Map.Entry<String, StatusBean> entry = videoRcvIterator.next();
            StatusBean statusBean = entry.getValue();
            StatusBean preStatusBean = preStatusReport.statusVideoRcvs.get(entry.getKey());
            // When the active pair has sent before (a positive total) but sent nothing since the
            // previous parse, every receive stream is forced to bit rate 0 and loss 100. Otherwise
            // each stream is differenced against its entry of the same id in the previous report.
            if (statusReport.bitRateSend == 0 && statusReport.bitRateTotalSend > 0) {
                statusBean.bitRate = 0;
                statusBean.packetLostRate = 100;
            } else {
                statusBean.bitRate = calculateBitRate(statusBean, preStatusBean);
                statusBean.packetLostRate = calculateLossRate(statusBean, preStatusBean);
            }
        }

        Iterator<Map.Entry<String, StatusBean>> audioRcvIterator = statusReport.statusAudioRcvs.entrySet().iterator();
        while (audioRcvIterator.hasNext()) {
            Map.Entry<String, StatusBean> entry = audioRcvIterator.next();
            StatusBean statusBean = entry.getValue();
            StatusBean preStatusBean = preStatusReport.statusAudioRcvs.get(entry.getKey());
            if (statusReport.bitRateSend == 0 && statusReport.bitRateTotalSend > 0) {
                statusBean.bitRate = 0;
                statusBean.packetLostRate = 100;
            } else {
                statusBean.bitRate = calculateBitRate(statusBean, preStatusBean);
                statusBean.packetLostRate = calculateLossRate(statusBean, preStatusBean);
            }
        }

        Iterator<Map.Entry<String, StatusBean>> videoSendIterator = statusReport.statusVideoSends.entrySet().iterator();
        while (videoSendIterator.hasNext()) {
            Map.Entry<String, StatusBean> entry = videoSendIterator.next();
            StatusBean statusBean = entry.getValue();
            StatusBean preStatusBean = preStatusReport.statusVideoSends.get(entry.getKey());
            statusBean.bitRate = calculateBitRate(statusBean, preStatusBean);
            statusBean.packetLostRate = calculateLossRate(statusBean, preStatusBean);

            // The same stall rule as the receive side. It leaves this send stream at bit rate 0
            // and loss 100, or at the differenced values.
            if (statusReport.bitRateSend == 0 && statusReport.bitRateTotalSend > 0) {
                statusBean.bitRate = 0;
                statusBean.packetLostRate = 100;
            } else {
                statusBean.bitRate = calculateBitRate(statusBean, preStatusBean);
                statusBean.packetLostRate = calculateLossRate(statusBean, preStatusBean);
            }
        }

        Iterator<Map.Entry<String, StatusBean>> audioSendIterator = statusReport.statusAudioSends.entrySet().iterator();
        while (audioSendIterator.hasNext()) {
            Map.Entry<String, StatusBean> entry = audioSendIterator.next();
            StatusBean statusBean = entry.getValue();
            StatusBean preStatusBean = preStatusReport.statusAudioSends.get(entry.getKey());
            statusBean.bitRate = calculateBitRate(statusBean, preStatusBean);
            statusBean.packetLostRate = calculateLossRate(statusBean, preStatusBean);
            if (statusReport.bitRateSend == 0 && statusReport.bitRateTotalSend > 0) {
                statusBean.bitRate = 0;
                statusBean.packetLostRate = 100;
            } else {
                statusBean.bitRate = calculateBitRate(statusBean, preStatusBean);
                statusBean.packetLostRate = calculateLossRate(statusBean, preStatusBean);
            }
        }
        // This report becomes the baseline for the next parse, whichever public method triggered
        // it.
        preStatusReport = statusReport;
        return statusReport;
    }

    /**
     * Returns -1 for any string that does not parse, including null, because parseInt reports null
     * as a NumberFormatException.
     */
    private int toInt(String str) {
        int v = -1;
        try {
            v = Integer.parseInt(str);
        } catch (NumberFormatException e) {
        }
        return v;
    }

    /**
     * Returns -1 for any string that does not parse, including null.
     */
    private long toLong(String str) {
        long v = -1l;
        try {
            v = Long.parseLong(str);
        } catch (NumberFormatException e) {
        }
        return v;
    }

    /**
     * Returns 0 when either bean is missing, so a stream seen for the first time reports no loss.
     * Differences are taken as absolute values. For example, packets going from 400 to 500 and
     * lost from 5 to 15 gives 10 × 100 / (100 + 10) = 9. No new packets also gives 0.
     */
    private long calculateLossRate(StatusBean status, StatusBean preStatus) {
        if (status == null || preStatus == null) {
            return 0;
        }
        long packets = Math.abs(status.packets - preStatus.packets);
        long packetsLost = Math.abs(status.packetsLost - preStatus.packetsLost);
        if (packets == 0) {
            return 0;
        }
        return (packetsLost * 100) / (packets + packetsLost);
    }

    /**
     * With a previous bean, it returns the positive growth of the cumulative kilobit total, or 0
     * if the total did not grow. For example, 1200 after 1000 gives 200. Without a previous bean,
     * it returns the whole total if positive.
     */
    private long calculateBitRate(StatusBean status, StatusBean preStatus) {
        long bitrate = 0;
        if (preStatus != null) {
            if (status.totalBitRate - preStatus.totalBitRate > 0) {
                bitrate = status.totalBitRate - preStatus.totalBitRate;
            }
        } else {
            if (status.totalBitRate > 0) {
                bitrate = status.totalBitRate;
            } else {
                bitrate = 0;
            }
        }
        return bitrate;
    }

    /**
     * Returns the level kept from the latest parse, without parsing anything.
     */
    public String getAudioInputLevel() {
        return audioInputLevel;
    }

    /**
     * Returns true when there is no current room. With a room, it returns true only if the remote
     * user exists, has a stream list, and one of those streams has the given media type. Otherwise
     * it returns false.
     */
    private boolean needNotifyStatus(String userId, RCRTCMediaType mediaType) {
        boolean needNotifyStatus = false;
        RCRTCRoom room = RCRTCEngine.getInstance().getRoom();
        if (room != null) {
            RCRTCRemoteUser remoteUser = room.getRemoteUser(userId);
            if (remoteUser != null) {
                List<RCRTCInputStream> remoteStreams = remoteUser.getStreams();
                if (remoteStreams != null) {
                    for (RCRTCInputStream stream : remoteStreams) {
                        if (mediaType.equals(stream.getMediaType())) {
                            needNotifyStatus = true;
                            break;
                        }
                    }
                }
            }
        } else {
            needNotifyStatus = true;
        }
        return needNotifyStatus;
    }

}
