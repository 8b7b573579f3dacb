package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.core.SessionDescription;

import java.util.List;

/**
 * The media server's /broadcast/subscribe answer: remote SDP, the live mix resources (may be null)
 * and the live room id.
 */
public class SubscribeLiveDataResult {
    private final SessionDescription mRemoteSdp;
    private final List<MediaResourceInfo> mMcuPublishList;
    private final String mRoomId;

    /**
     * Values are stored as given. mcuPublishList may be null.
     */
    public SubscribeLiveDataResult(SessionDescription remoteSdp, List<MediaResourceInfo> mcuPublishList, String roomId) {
        mRemoteSdp = remoteSdp;
        mMcuPublishList = mcuPublishList;
        mRoomId = roomId;
    }

    public SessionDescription getRemoteSdp() {
        return mRemoteSdp;
    }

    public List<MediaResourceInfo> getMcuPublishList() {
        return mMcuPublishList;
    }

    public String getRoomId() {
        return mRoomId;
    }
}
