package cn.rongcloud.rtc.api.stream;

/**
 * Video (and audio) read from a local file or a network URL, published as a stream.
 */
public interface RCRTCFileVideoOutputStream extends RCRTCVideoOutputStream {
}
