/*
 * Names the resource message for changed mute state; ResourceMessage parses its "uris" list.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.List;

/**
 * A remote user's changed (mute state) resources.
 */
public class ModifyResourceMessage extends ResourceMessage {
    public static final String OBJECT_NAME = "RCRTC:ModifyResource";

    public ModifyResourceMessage(byte[] data) {
        super(data);
    }

    /**
     * Null when the body is not a JSON object.
     */
    public List<MediaResourceInfo> getModifyResource() {
        return resources();
    }
}
