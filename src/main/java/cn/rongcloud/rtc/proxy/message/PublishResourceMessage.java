/*
 * Names the resource message for new publications; ResourceMessage parses its "uris" list.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.List;

/**
 * A remote user's newly published resources.
 */
public class PublishResourceMessage extends ResourceMessage {
    public static final String OBJECT_NAME = "RCRTC:PublishResource";

    public PublishResourceMessage(byte[] data) {
        super(data);
    }

    /**
     * Null when the body is not a JSON object.
     */
    public List<MediaResourceInfo> getPublishResource() {
        return resources();
    }
}
