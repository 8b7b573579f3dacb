package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCMediaType;

/**
 * The minimal view of a local or remote stream that the media-server request lists are built from.
 */
public interface IStreamResource {
    String getStreamId();

    /**
     * The uri that subscribe offers name and that the answer's a=send lines are matched against.
     */
    String getUri();

    RCRTCMediaType getMediaType();
}
