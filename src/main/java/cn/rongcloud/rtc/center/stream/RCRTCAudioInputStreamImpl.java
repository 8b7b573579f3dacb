/*
 * A remote user's audio stream, built either from the server's media resource info or from just a
 * tag and stream id.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

/**
 * A remote audio stream.
 */
public class RCRTCAudioInputStreamImpl extends RCInputStreamImpl implements RCRTCAudioInputStream {

    public RCRTCAudioInputStreamImpl(String userId, MediaResourceInfo info) {
        super(userId, info.getTag(), RCRTCMediaType.AUDIO, info.getStreamId(), info.getUri());
        setResourceState(info.getRCRTCResourceState());
    }

    /**
     * Without media info the uri is the empty string and the resource state keeps its NORMAL
     * default.
     */
    public RCRTCAudioInputStreamImpl(String userId, String tag, String streamId) {
        super(userId, tag, RCRTCMediaType.AUDIO, streamId, "");
    }
}
