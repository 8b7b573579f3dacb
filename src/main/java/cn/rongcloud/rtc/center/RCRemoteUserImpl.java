package cn.rongcloud.rtc.center;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A remote member and its input streams, looked up by (tag, type) and removed by (stream id, type).
 * It also stands for the virtual live user that owns the live and CDN streams of an audience.
 */
public class RCRemoteUserImpl implements RCRTCRemoteUser {
    private static final String TAG = "RCRemoteUserImpl";
    private final String mUserId;
    /**
     * Copy-on-write, so removeStream and removeCDNStream can remove during their own iteration
     * without a ConcurrentModificationException.
     */
    private final List<RCRTCInputStream> mStreams = new CopyOnWriteArrayList<>();

    /** The second argument is always "" in the callers; it carries nothing the user keeps. */
    public RCRemoteUserImpl(String userId, String extra) {
        mUserId = userId;
    }

    /** A user with the streams listed in its "uris" key-value (a JSON array of media infos); uris may be null. */
    public static RCRemoteUserImpl parseRemoteUsers(String userId, String urisJson) {
        RCRemoteUserImpl user = new RCRemoteUserImpl(userId, "");
        changeRemoteUsers(user, urisJson);
        return user;
    }

    /** Adds the streams of urisJson the user does not hold yet and refreshes the uri and state of the others. */
    public static void changeRemoteUsers(RCRemoteUserImpl user, String urisJson) {
        // Null or empty leaves the user's streams unchanged.
        if (TextUtils.isEmpty(urisJson)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(urisJson);
            for (int i = 0; i < array.length(); i++) {
                MediaResourceInfo info;
                // A bad entry is skipped alone. Only an unparseable array reaches the outer catch,
                // and then nothing is applied.
                try {
                    info = new MediaResourceInfo(array.getJSONObject(i), user.getUserId());
                } catch (JSONException e) {
                    FinLog.w(TAG, "skip bad resource: " + e.getMessage());
                    continue;
                }
                // Matched by tag and type. An existing stream must be an RCInputStreamImpl.
                RCInputStreamImpl stream = (RCInputStreamImpl) user.getStream(info.getTag(), info.getType());
                if (stream == null) {
                    // Any type other than VIDEO becomes an audio stream.
                    user.addStream(info.getType() == RCRTCMediaType.VIDEO
                            ? new RCVideoInputStreamImpl(user.getUserId(), info)
                            : new RCRTCAudioInputStreamImpl(user.getUserId(), info));
                } else {
                    // Updated in place, so subscribe state and other stream state survive. Streams
                    // missing from the JSON are not removed here.
                    stream.setUri(info.getUri());
                    stream.setResourceState(info.getRCRTCResourceState());
                }
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "parse uris failed: " + e.getMessage());
        }
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    /** A copy: callers keep it while streams are removed. */
    @Override
    public List<RCRTCInputStream> getStreams() {
        return new ArrayList<>(mStreams);
    }

    @Override
    public RCRTCInputStream getStream(String tag, RCRTCMediaType mediaType) {
        for (RCRTCInputStream stream : mStreams) {
            // Returns the first match; addStream only prevents duplicates by equals, not by tag
            // and type.
            if (stream.getMediaType() == mediaType && TextUtils.equals(stream.getTag(), tag)) {
                return stream;
            }
        }
        return null;
    }

    public void addStream(RCRTCInputStream stream) {
        // Null and equal streams are ignored.
        if (stream != null && !mStreams.contains(stream)) {
            mStreams.add(stream);
        }
    }

    public void removeStream(String streamId, RCRTCMediaType mediaType) {
        for (RCRTCInputStream stream : mStreams) {
            // Every stream with this id and type is removed, not just the first.
            if (stream.getMediaType() == mediaType && TextUtils.equals(stream.getStreamId(), streamId)) {
                mStreams.remove(stream);
            }
        }
    }

    public void clearStream() {
        mStreams.clear();
    }

    public void removeCDNStream() {
        for (RCRTCInputStream stream : mStreams) {
            // Removes all CDN streams, whatever their tag.
            if (stream instanceof RCRTCCDNInputStream) {
                mStreams.remove(stream);
            }
        }
    }
}
