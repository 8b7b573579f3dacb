/*
 * Base state shared by local and remote streams: identity fields, resource state and the current
 * media track, all volatile so threads read them without locks. Subclasses change the type, mute
 * and lifecycle behaviour; this class only stores and returns values.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.webrtc.IStreamResource;

/**
 * A stream's identity (user, tag, media type, stream id, uri), its mute state and its media track.
 */
public abstract class RCStreamImpl implements RCRTCStream, IStreamResource {
    protected volatile String streamId;
    /**
     * Set through setTrack and cleared by release; readers copy it to a local first, since it can
     * change at any time.
     */
    protected volatile MediaStreamTrack track;
    private volatile String mUserId;
    private volatile String mTag;
    private volatile RCRTCMediaType mMediaType;
    private volatile String mUri;
    /**
     * Starts as NORMAL; remote streams built from media info overwrite it.
     */
    private volatile RCRTCResourceState mResourceState = RCRTCResourceState.NORMAL;

    protected RCStreamImpl(String userId, String tag, RCRTCMediaType mediaType, String streamId, String uri) {
        mUserId = userId;
        mTag = tag;
        mMediaType = mediaType;
        this.streamId = streamId;
        mUri = uri;
    }

    /** The same (userId, tag) gives the same id locally and remotely; the media info uses this form too. */
    public static String makeStreamId(String userId, String tag) {
        // Joins user id and tag with an underscore, e.g. "u1" and "Camera" give "u1_Camera"; a
        // null part is written as "null".
        return userId + "_" + tag;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    @Override
    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    @Override
    public RCRTCMediaType getMediaType() {
        return mMediaType;
    }

    public void setMediaType(RCRTCMediaType mediaType) {
        mMediaType = mediaType;
    }

    @Override
    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    @Override
    public RCRTCResourceState getResourceState() {
        return mResourceState;
    }

    public void setResourceState(RCRTCResourceState state) {
        mResourceState = state;
    }

    @Override
    public RCRTCType getType() {
        return RCRTCType.NORMAL;
    }

    public void setTrack(MediaStreamTrack track) {
        this.track = track;
    }

    public String getTrackId() {
        // Reading the field once keeps a concurrent release from nulling it between the check and
        // the id call.
        MediaStreamTrack t = track;
        return t == null ? null : t.id();
    }

    /** Drops the track; the WebRTC core owns and disposes it. */
    public void release() {
        track = null;
    }

    @Override
    public String toString() {
        // Bar-separated in the order user, tag, media type, stream id, uri, resource state; null
        // fields print as "null".
        return mUserId + "|" + mTag + "|" + mMediaType + "|" + streamId + "|" + mUri + "|" + mResourceState;
    }
}
