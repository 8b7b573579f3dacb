package cn.rongcloud.rtc.center.stream;

/**
 * An engine-owned default stream (camera, mic, screen share): reset when a room is released,
 * never destroyed on unpublish.
 */
public interface RCDefaultStream {
    /**
     * Returns the stream to its unpublished state so the next room can reuse it.
     */
    void resetStream();
}
