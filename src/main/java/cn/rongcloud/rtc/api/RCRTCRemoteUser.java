package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;

import java.util.List;

/**
 * A remote member and the streams it publishes.
 */
public interface RCRTCRemoteUser {
    String getUserId();

    /** Null when the user publishes no stream with this tag and type. */
    RCRTCInputStream getStream(String tag, RCRTCMediaType mediaType);

    /**
     * This returns all of the user's streams. getStream picks one of them by tag and media type.
     */
    List<RCRTCInputStream> getStreams();
}
