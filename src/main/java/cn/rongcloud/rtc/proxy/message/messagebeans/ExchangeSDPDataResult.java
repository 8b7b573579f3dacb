package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.core.SessionDescription;

import org.json.JSONObject;

import java.util.List;

/**
 * The media server's /exchange answer: remote SDP, the local resources it published, the live
 * info ("urls", may be null) and the live mix resources (may be null).
 */
public class ExchangeSDPDataResult {
    private final SessionDescription mRemoteSdp;
    private final List<MediaResourceInfo> mPublishList;
    private final JSONObject mUrls;
    private final List<MediaResourceInfo> mMcuPublishList;

    /**
     * The lists and the object are stored as given. urls and mcuPublishList may be null, so
     * callers must check before use.
     */
    public ExchangeSDPDataResult(SessionDescription remoteSdp, List<MediaResourceInfo> publishList,
                                 JSONObject urls, List<MediaResourceInfo> mcuPublishList) {
        mRemoteSdp = remoteSdp;
        mPublishList = publishList;
        mUrls = urls;
        mMcuPublishList = mcuPublishList;
    }

    public SessionDescription getRemoteSdp() {
        return mRemoteSdp;
    }

    public List<MediaResourceInfo> getPublishList() {
        return mPublishList;
    }

    public JSONObject getUrls() {
        return mUrls;
    }

    public List<MediaResourceInfo> getMcuPublishList() {
        return mMcuPublishList;
    }
}
