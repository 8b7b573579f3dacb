package cn.rongcloud.rtc.api.report;

/**
 * The user, stream id and tag behind one media track id.
 */
public class ReportUserInfo {
    /**
     * The object is immutable: all three fields are final and are set only in the constructor.
     */
    private final String mUserId;
    private final String mMediaStreamId;
    private final String mTag;

    public ReportUserInfo(String userId, String mediaStreamId, String tag) {
        mUserId = userId;
        mMediaStreamId = mediaStreamId;
        mTag = tag;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getMediaStreamId() {
        return mMediaStreamId;
    }

    public String getTag() {
        return mTag;
    }
}
