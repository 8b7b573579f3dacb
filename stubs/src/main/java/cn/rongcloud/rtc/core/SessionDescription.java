// Stand-in for the WebRTC session description: an SDP text and its type.
package cn.rongcloud.rtc.core;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public String toJsonString() {
        try {
            return new JSONObject().put("type", type.name().toLowerCase()).put("sdp", description).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
