package cn.rongcloud.rtc.api.report;

import java.util.HashMap;

/**
 * One statistics snapshot. Bit rates are in kbit/s; the maps are keyed by stream id.
 */
public class StatusReport {
    /**
     * All four maps start empty. Each is split by direction and media type and keyed by stream id.
     */
    public HashMap<String, StatusBean> statusVideoSends = new HashMap<>();
    public HashMap<String, StatusBean> statusAudioSends = new HashMap<>();
    public HashMap<String, StatusBean> statusVideoRcvs = new HashMap<>();
    public HashMap<String, StatusBean> statusAudioRcvs = new HashMap<>();
    public long bitRateRcv;
    public long bitRateSend;
    /**
     * The Total fields sit beside the plain bit rates, in the same kbit/s unit.
     */
    public long bitRateTotalRcv;
    public long bitRateTotalSend;
    public int rtt;
    public String ipAddress;
    public String packetsDiscardedOnSend;
    public String networkType;
    public String availableReceiveBandwidth;
    public String availableSendBandwidth;
}
