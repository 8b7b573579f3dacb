package cn.rongcloud.rtc.engine.report;

// The local send-audio level of one status report.
public class StatusAudio {
    /**
     * Kept as the text read from the report; no range is checked here.
     */
    public String audioInputLevel;
}
