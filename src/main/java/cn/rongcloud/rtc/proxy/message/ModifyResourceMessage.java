package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.model.MessageContent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote user's changed (mute state) resources: {"uris":[resource...], "ignore":bool}.
 */
public class ModifyResourceMessage extends MessageContent {
    public static final String OBJECT_NAME = "RCRTC:ModifyResource";

    private final String mJson;
    private List<MediaResourceInfo> mResources;
    private boolean mIgnore;

    public ModifyResourceMessage(byte[] data) {
        mJson = new String(data, TotalContentResources.UTF_8);
        try {
            JSONObject json = new JSONObject(mJson);
            mResources = TotalContentResources.parseResources(json, "uris");
            mIgnore = json.optBoolean("ignore");
        } catch (JSONException e) {
            mResources = null;
        }
    }

    public boolean isIgnore() {
        return mIgnore;
    }

    public List<MediaResourceInfo> getModifyResource() {
        return mResources;
    }

    @Override
    public byte[] encode() {
        return mJson.getBytes(TotalContentResources.UTF_8);
    }
}
