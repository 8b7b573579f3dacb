package cn.rongcloud.rtc.base;

/**
 * The common view of a local or remote stream.
 */
public interface RCRTCStream {

    /** LIVE marks the mixed live stream of a live room, which is kept out of the subscribed list. */
    enum RCRTCType {
        NORMAL,
        LIVE
    }

    String getStreamId();

    String getTag();

    String getUri();

    RCRTCMediaType getMediaType();

    RCRTCResourceState getResourceState();

    RCRTCType getType();
}
