package cn.rongcloud.rtc.media.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An immutable HTTP request: url, method, headers in order (values may be null) and a text body.
 */
public class Request {
    private final String mUrl;
    private final String mMethod;
    private final List<String[]> mHeaders;
    private final String mBody;

    private Request(Builder builder) {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        // A copy, so later Builder calls do not change a built request.
        mHeaders = Collections.unmodifiableList(new ArrayList<>(builder.mHeaders));
        mBody = builder.mBody;
    }

    String url() {
        return mUrl;
    }

    String method() {
        return mMethod;
    }

    List<String[]> headers() {
        return mHeaders;
    }

    String body() {
        return mBody;
    }

    public static class Builder {
        private String mUrl;
        /**
         * GET unless method() is called.
         */
        private String mMethod = "GET";
        private final List<String[]> mHeaders = new ArrayList<>();
        private String mBody;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        public Builder method(String method) {
            mMethod = method;
            return this;
        }

        /** Sets a header, replacing any earlier value of the same name. */
        public Builder header(String name, String value) {
            for (Iterator<String[]> it = mHeaders.iterator(); it.hasNext(); ) {
                // Names compare case-insensitively, as HTTP header names do; every earlier match
                // is dropped.
                if (it.next()[0].equalsIgnoreCase(name)) {
                    it.remove();
                }
            }
            return addHeader(name, value);
        }

        /** Adds a header, keeping earlier values of the same name. */
        public Builder addHeader(String name, String value) {
            // Name and value are not checked; HttpClient sends a null value as "".
            mHeaders.add(new String[]{name, value});
            return this;
        }

        public Builder body(String body) {
            mBody = body;
            return this;
        }

        /**
         * The url is not checked here; a bad or null one fails only when sent, through onFailure.
         */
        public Request build() {
            return new Request(this);
        }
    }
}
