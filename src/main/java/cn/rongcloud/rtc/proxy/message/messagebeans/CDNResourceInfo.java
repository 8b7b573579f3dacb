package cn.rongcloud.rtc.proxy.message.messagebeans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The room's CDN (live mix pull) info, from the pull_url JSON: {"url", "broadcast", "enableInnerCDN"}.
 * broadcast 0 means the client has to announce it to the room itself.
 */
public class CDNResourceInfo {
    private JSONObject mJson;

    public CDNResourceInfo(String pullUrlJson) {
        try {
            mJson = new JSONObject(pullUrlJson);
        } catch (JSONException | NullPointerException e) {
            // Null or unparsable text gives an empty object: broadcast 0 and enableInnerCDN false.
            mJson = new JSONObject();
        }
    }

    public int getBroadcast() {
        return mJson.optInt("broadcast");
    }

    public boolean isEnableInnerCDN() {
        return mJson.optBoolean("enableInnerCDN");
    }

    public void setEnableInnerCDN(boolean enableInnerCDN) {
        try {
            // Changes the object that getJsonObject returns, so the flag goes along wherever that
            // object is sent later.
            mJson.put("enableInnerCDN", enableInnerCDN);
        } catch (JSONException e) {
            // a boolean value never fails
        }
    }

    public JSONObject getJsonObject() {
        return mJson;
    }
}
