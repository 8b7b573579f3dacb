package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCStreamType;

/**
 * A remote video stream; its simulcast layer goes into the subscribe list.
 */
public interface IRemoteVideoStreamResource extends IStreamResource {
    RCRTCStreamType getStreamType();

    /**
     * The layer set here is the one the next subscribe list asks for.
     */
    void setStreamType(RCRTCStreamType type);
}
