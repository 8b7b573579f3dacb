/*
 * Shared base of the publish, unpublish and modify messages. It parses "uris" once, at
 * construction, and serves that list and the "ignore" flag to the subclass getters.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.List;

/**
 * A remote user's resources that changed: {"uris":[resource...], "ignore":bool}.
 */
abstract class ResourceMessage extends JsonMessage {
    private final List<MediaResourceInfo> mResources;

    ResourceMessage(byte[] data) {
        super(data);
        // An unparsed body gives a null list, not an empty one.
        mResources = mBody == null ? null : TotalContentResources.parseResources(mBody, "uris");
    }

    public boolean isIgnore() {
        return body().optBoolean("ignore");
    }

    List<MediaResourceInfo> resources() {
        return mResources;
    }
}
