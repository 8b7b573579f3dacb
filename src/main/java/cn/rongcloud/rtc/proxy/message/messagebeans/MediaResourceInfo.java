package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One published media resource, as the media server lists it and as the resource messages and the
 * "uris" KV carry it: {"tag", "mediaType" (0 audio, 1 video), "msid" (stream id), "uri",
 * "state" (0 normal, 1 disabled), "ssrc"}.
 */
public class MediaResourceInfo {
    private final String mTag;
    private final RCRTCMediaType mType;
    private final String mStreamId;
    private final String mUri;
    private final RCRTCResourceState mState;
    private final long mSsrc;

    /** A missing stream id is made from the user id and the tag. */
    public MediaResourceInfo(JSONObject json, String userId) throws JSONException {
        mTag = json.getString("tag");
        // mediaType is an index into RCRTCMediaType's constants. An index out of range throws
        // JSONException, so list parsers skip the entry.
        mType = at(RCRTCMediaType.values(), json.getInt("mediaType"));
        String streamId = json.optString("msid");
        // For example, user "u1" and tag "cam" with no msid give "u1_cam".
        mStreamId = streamId.isEmpty() ? userId + "_" + mTag : streamId;
        mUri = json.optString("uri");
        // An absent state reads as 0, the first constant.
        mState = at(RCRTCResourceState.values(), json.optInt("state"));
        // 0 when absent.
        mSsrc = json.optLong("ssrc");
    }

    public MediaResourceInfo(RCRTCOutputStream stream) {
        mTag = stream.getTag();
        mType = stream.getMediaType();
        mStreamId = stream.getStreamId();
        mUri = stream.getUri();
        mState = stream.getResourceState();
        // A local stream carries no ssrc, so 0, as for an absent one.
        mSsrc = 0;
    }

    private static <E> E at(E[] values, int index) throws JSONException {
        if (index < 0 || index >= values.length) {
            // JSONException, not an index error, so callers handle a bad number like malformed
            // JSON.
            throw new JSONException("no constant " + index);
        }
        return values[index];
    }

    public String getTag() {
        return mTag;
    }

    public RCRTCMediaType getType() {
        return mType;
    }

    public String getStreamId() {
        return mStreamId;
    }

    public String getUri() {
        return mUri;
    }

    public RCRTCResourceState getRCRTCResourceState() {
        return mState;
    }

    public long getSsrc() {
        return mSsrc;
    }

    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("tag", mTag);
            // Written as the ordinal, so the constants' order must match the numbers on the wire.
            json.put("mediaType", mType.ordinal());
            json.put("msid", mStreamId);
            // A null uri goes out as "", so the key is always present.
            json.put("uri", mUri == null ? "" : mUri);
            // A null state goes out as 0, the first constant.
            json.put("state", mState == null ? 0 : mState.ordinal());
            json.put("ssrc", mSsrc);
        } catch (JSONException e) {
            // put only fails for non-finite numbers
        }
        return json;
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }
}
