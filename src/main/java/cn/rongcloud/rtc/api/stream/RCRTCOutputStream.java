package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.webrtc.IStreamResource;

/**
 * A local stream that can be published.
 */
public interface RCRTCOutputStream extends RCRTCStream, IStreamResource {
    /**
     * True mutes the stream and false unmutes it.
     */
    void mute(boolean mute);
}
