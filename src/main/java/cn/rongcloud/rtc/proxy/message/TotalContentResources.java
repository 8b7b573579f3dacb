package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.CDNResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All resources a user publishes, plus the room's CDN info: {"uris":[resource...], "cdn_uris":[cdn...]}.
 * Each list may also come as the JSON text of the array, as the room KV stores it.
 */
public class TotalContentResources extends JsonMessage {
    public static final String OBJECT_NAME = "RCRTC:TotalContentResources";

    private final List<MediaResourceInfo> mResources = new ArrayList<>();
    private List<CDNResourceInfo> mCdnUris;

    public TotalContentResources(byte[] data) {
        super(data);
        try {
            JSONObject json = body();
            List<MediaResourceInfo> resources = parseResources(json, "uris");
            if (resources != null) {
                // mResources stays empty, never null, when "uris" is absent or bad.
                mResources.addAll(resources);
            }
            JSONArray cdn = array(json, "cdn_uris");
            if (cdn != null) {
                mCdnUris = new ArrayList<>();
                for (int i = 0; i < cdn.length(); i++) {
                    // An object entry becomes its JSON text. Text that does not parse gives
                    // CDNResourceInfo an empty object.
                    mCdnUris.add(new CDNResourceInfo(cdn.get(i).toString()));
                }
            }
        } catch (JSONException e) {
            // A bad "cdn_uris" gives null, while the resources already read stay.
            mCdnUris = null;
        }
    }

    /** The resources under key, or null if there are none or they don't parse; bad entries are skipped. */
    static List<MediaResourceInfo> parseResources(JSONObject json, String key) {
        List<MediaResourceInfo> list = null;
        try {
            JSONArray array = array(json, key);
            if (array != null) {
                list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        // No user id is known here, so a resource without msid gets "_" + tag. For
                        // example, tag "video" gives "_video".
                        list.add(new MediaResourceInfo(array.getJSONObject(i), ""));
                    } catch (JSONException e) {
                        // skip a bad entry
                    }
                }
            }
        } catch (JSONException e) {
            // Text under key that is not a JSON array gives null, as if the key were absent.
            list = null;
        }
        return list;
    }

    private static JSONArray array(JSONObject json, String key) throws JSONException {
        Object value = json.opt(key);
        if (value instanceof String) {
            // An empty string counts as no list. Other text must be an array or this throws.
            return ((String) value).isEmpty() ? null : new JSONArray((String) value);
        }
        // Any other type (number, object, absent) counts as no list.
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public List<MediaResourceInfo> getMediaResourceInfo() {
        return mResources;
    }

    public List<CDNResourceInfo> getCDN_Uris() {
        return mCdnUris;
    }
}
