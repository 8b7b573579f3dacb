package cn.rongcloud.rtc.utils;

import android.text.TextUtils;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.model.RTCStatusDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the IM key/value entries that carry a user's published resources.
 */
public final class ResourceTools {
    private static final String TAG = "ResourceTools";
    // A tiny (small simulcast) stream's media stream id ends with this, in any case ("..._CameraTiny").
    private static final String TINY_SUFFIX = "tiny";

    private ResourceTools() {
    }

    public static RTCStatusDate getStatusDate(String key, String value) {
        return new RTCStatusDate(key, value);
    }

    /**
     * The resources as a JSON array of their JSON objects, or, when asMessage is true, as a
     * message body {"uris": [...]} that also carries "extra" when extra is not empty.
     */
    public static String getURIS(List<MediaResourceInfo> resources, boolean asMessage, String extra) {
        // Null entries are skipped, and a null list gives an empty array "[]".
        JSONArray uris = new JSONArray();
        if (resources != null) {
            for (MediaResourceInfo info : resources) {
                if (info != null) {
                    uris.put(info.getJsonObject());
                }
            }
        }
        if (!asMessage) {
            return uris.toString();
        }
        JSONObject message = new JSONObject();
        try {
            message.put("uris", uris);
            // A null or empty extra leaves the "extra" key out of the message.
            if (!TextUtils.isEmpty(extra)) {
                message.put("extra", extra);
            }
        } catch (JSONException e) {
            FinLog.e(TAG, "getURIS: " + e.getMessage());
        }
        return message.toString();
    }

    /** "tiny" for a small simulcast stream, else "normal"; the tag is not needed to tell them apart. */
    public static String getSteamType(String mediaStreamId, String tag) {
        // The match ignores case, so "..._CameraTiny" and "..._tiny" are both tiny. A null id is
        // "normal".
        return mediaStreamId != null && mediaStreamId.toLowerCase().endsWith(TINY_SUFFIX) ? "tiny" : "normal";
    }
}
