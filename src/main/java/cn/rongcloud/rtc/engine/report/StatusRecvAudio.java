package cn.rongcloud.rtc.engine.report;

// The output level of one received audio track and the user it belongs to.
public class StatusRecvAudio {
    /**
     * All kept as text read from the report; none is parsed or checked here.
     */
    public String googTrackId;
    public String audioOutputLevel;
    public String userID;
}
