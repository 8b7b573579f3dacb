package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.webrtc.IStreamResource;

/**
 * A remote stream that can be subscribed.
 */
public interface RCRTCInputStream extends RCRTCStream, IStreamResource {
    /**
     * Attaches the media track that this remote stream plays.
     */
    void setTrack(MediaStreamTrack track);
}
