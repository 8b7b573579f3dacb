package cn.rongcloud.rtc.utils;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class RongRTCUtils {
    private static final String TAG = "RongRTCUtils";

    /** Set when the app chose its own video bitrate / frame rate. */
    public static boolean customRate = false;
    public static boolean customFPS = false;

    private RongRTCUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** True when any requested stream is not among all. */
    public static boolean resourceNotExist(List<RCRTCInputStream> all, List<? extends RCRTCInputStream> requested) {
        // Nothing requested means nothing is missing, even when all is null or empty.
        if (isEmpty(requested)) {
            return false;
        }
        for (RCRTCInputStream stream : requested) {
            // Membership uses the streams' equals. A null all makes every requested stream
            // missing.
            if (all == null || !all.contains(stream)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scales width x height down, keeping its aspect ratio, until it fits maxWidth x maxHeight in
     * either orientation. A zero size or a zero maximum is returned unchanged. Returns {w, h}.
     */
    public static int[] videoResolutionConversion(int width, int height, int maxWidth, int maxHeight) {
        if (width > 0 && height > 0 && maxWidth > 0 && maxHeight > 0) {
            // The short side is fitted to the short maximum and the long side to the long one. For
            // 1920x1080 into 1280x720: min(720/1080, 1280/1920) = 0.667, giving 1280x720.
            // 1080x1920 gives 720x1280.
            double scale = Math.min((double) Math.min(maxWidth, maxHeight) / Math.min(width, height),
                    (double) Math.max(maxWidth, maxHeight) / Math.max(width, height));
            // Only scales down; a size already within bounds is never enlarged.
            if (scale < 1) {
                width = (int) Math.round(width * scale);
                height = (int) Math.round(height * scale);
            }
        }
        return new int[]{width, height};
    }

    /** The "roomId" of a user's extra JSON (set for users joined from another room), else "". */
    public static String getUserProfile(String extra) {
        if (TextUtils.isEmpty(extra)) {
            return "";
        }
        try {
            // Valid JSON without "roomId" also gives "".
            return new JSONObject(extra).optString("roomId", "");
        } catch (JSONException e) {
            FinLog.w(TAG, "getUserProfile: not JSON: " + extra);
            return "";
        }
    }

    /** Joins report keys with "|". */
    public static String append(String... keys) {
        // append("roomId", "uid") gives "roomId|uid".
        return TextUtils.join("|", keys);
    }

    /** The key of a cross-room (PK) entry between inviter and invitee room. */
    public static String createRoomKey(String inviterRoomId, String inviteeRoomId) {
        // Inviter first, so the two directions between the same rooms give different keys.
        return inviterRoomId + "_" + inviteeRoomId;
    }

    public static String createInviteSessionId() {
        // 32 lowercase hex characters with the dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String getObjectHashCode(Object object) {
        // Uses the identity hash, so an overridden hashCode does not change it. Distinct objects
        // can still share a value.
        return object == null ? "null" : Integer.toHexString(System.identityHashCode(object));
    }
}
