package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;

/**
 * The base of remote streams; subscribe results move it between INIT and SUBSCRIBED.
 */
public class RCInputStreamImpl extends RCStreamImpl implements RCRTCInputStream {
    /**
     * Volatile, because subscribe results write it and any thread reads it without a lock; starts
     * at INIT.
     */
    private volatile RCRTCSubscribeState mSubscribeState = RCRTCSubscribeState.INIT;

    public RCInputStreamImpl(String userId, String tag, RCRTCMediaType mediaType, String streamId, String uri) {
        super(userId, tag, mediaType, streamId, uri);
    }

    public RCRTCSubscribeState getSubscribeState() {
        return mSubscribeState;
    }

    public void setSubscribeState(RCRTCSubscribeState state) {
        mSubscribeState = state;
    }
}
