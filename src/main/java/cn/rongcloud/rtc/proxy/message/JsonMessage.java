package cn.rongcloud.rtc.proxy.message;

import io.rong.imlib.model.MessageContent;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An RTC signalling message whose body is JSON text; the text is sent on as it came.
 */
abstract class JsonMessage extends MessageContent {
    static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String mJson;
    /** The parsed body; null when the text is not a JSON object. */
    protected final JSONObject mBody;

    JsonMessage(byte[] data) {
        // Decoded once as UTF-8 and kept as it came, so encode() forwards the same text even when
        // it is not a JSON object.
        mJson = new String(data, UTF_8);
        JSONObject body;
        try {
            body = new JSONObject(mJson);
        } catch (JSONException e) {
            body = null;
        }
        mBody = body;
    }

    /** The body, or an empty object when it did not parse. */
    protected JSONObject body() {
        // A new empty object on each call when parsing failed, so subclasses never meet null;
        // anything written into it is lost.
        return mBody == null ? new JSONObject() : mBody;
    }

    @Override
    public byte[] encode() {
        // Unknown or unparsed fields go out unchanged, because nothing is re-serialised from
        // mBody.
        return mJson.getBytes(UTF_8);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + mJson;
    }
}
