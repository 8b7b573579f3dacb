package cn.rongcloud.rtc.api.report;

/**
 * Send or receive statistics of one stream. Bit rates are in kbit/s, packetLostRate in percent.
 */
public class StatusBean {
    /**
     * true for a sent stream and false for a received one. StatusReport also keeps the two in
     * separate maps.
     */
    public boolean isSend;
    /** stream id */
    public String id;
    /**
     * Together with tag, uid identifies the user and stream, as ReportUserInfo does for a track
     * id.
     */
    public String uid;
    public String tag;
    /** "normal" or "tiny" */
    public String streamType;
    public String codecName;
    public String mediaType;
    public String codecImplementationName;
    public String nacksReceived;
    public String plisReceived;
    public long totalBitRate;
    public long bitRate;
    public long packets;
    public long packetsLost;
    /**
     * This is a percentage, 0..100.
     */
    public long packetLostRate;
    public int rtt;
    public int frameRate;
    public int frameWidth;
    public int frameHeight;
    public int jitterReceived;
    public int firstReceived;
    public int renderDelayMs;
    public int audioLevel;
}
