/*
 * Names the resource message for withdrawn publications; ResourceMessage parses its "uris" list.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.List;

/**
 * A remote user's unpublished resources.
 */
public class UnPublishResourceMessage extends ResourceMessage {
    public static final String OBJECT_NAME = "RCRTC:UnpublishResource";

    public UnPublishResourceMessage(byte[] data) {
        super(data);
    }

    /**
     * Null when the body is not a JSON object.
     */
    public List<MediaResourceInfo> getUnPublishResource() {
        return resources();
    }
}
