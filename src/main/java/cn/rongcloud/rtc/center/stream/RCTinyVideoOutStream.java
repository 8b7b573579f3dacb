package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.core.MediaStreamTrack;

/**
 * The simulcast small stream of the camera. It has no capturer: the camera stream feeds it its
 * pre-encode frames and its capture state. Its tag differs from the camera's, because published
 * media info is matched by (type, tag).
 */
public class RCTinyVideoOutStream extends RCVideoOutStreamImpl {

    public RCTinyVideoOutStream(String userId) {
        super("CameraTiny", userId);
        // Set after the super constructor, so it replaces the default stream type.
        mStreamType = RCRTCStreamType.TINY;
    }

    public void setResolution(RCRTCParamsType.RCRTCVideoResolution resolution) {
        // Keeps the current fps; the bitrate bounds follow the new resolution.
        setVideoConfig(RCRTCVideoStreamConfig.Builder.create()
                .setVideoResolution(resolution)
                .setVideoFps(getVideoFps())
                .setMaxRate(resolution.getMaxBitRate())
                .setMinRate(resolution.getMinBitRate())
                .build());
    }

    /** Follows the camera's mute; the camera stream alone signals the change to the room. */
    @Override
    public void mute(boolean mute) {
        // The track is read once; unlike the base class, nothing is sent to the engine here.
        MediaStreamTrack t = track;
        if (t != null) {
            t.setEnabled(!mute);
        }
    }
}
