/*
 * Runs HTTP requests asynchronously. request hands each one to a pool of daemon threads, where
 * execute opens a connection with the configured timeout, sends the headers and any JSON body, and
 * sorts the answer into success or an error code. A non-null callback gets exactly one call per
 * request. The time to each answer's status line is kept for getLastRtt.
 */
package cn.rongcloud.rtc.media.http;

import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.FinLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Asynchronous HTTP over HttpURLConnection. Requests run on worker threads and the callbacks are
 * called there: onResponse with the body of a 2xx answer, onFailure with
 * RongRTCCodeHttpTimeoutError on a timeout and RongRTCCodeHttpError on any other failure.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final HttpClient DEFAULT = new HttpClient();

    /** Connect and read timeout in milliseconds. */
    public int CONNECT_TIME_OUT = 10 * 1000;
    // Milliseconds from sending the last answered request to its answer.
    private volatile long mLastRtt;

    /**
     * A cached pool starts a thread for each concurrent request and reuses idle ones; daemon
     * threads do not keep the process alive.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RTCHttpClient");
            thread.setDaemon(true);
            return thread;
        }
    });

    public interface ResultCallback {
        void onResponse(String body);

        void onFailure(int errorCode);
    }

    public static HttpClient getDefault() {
        return DEFAULT;
    }

    /** The round-trip time of the last request that got an answer, in milliseconds (0 before any). */
    public long getLastRtt() {
        return mLastRtt;
    }

    public void request(final Request request, final ResultCallback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                execute(request, callback);
            }
        });
    }

    private void execute(Request request, ResultCallback callback) {
        String body;
        int errorCode = 0;
        HttpURLConnection connection = null;
        // nanoTime is monotonic, so wall-clock changes do not skew the round-trip time.
        long start = System.nanoTime();
        try {
            // Spaces are not allowed in a request line, so they are sent escaped.
            connection = (HttpURLConnection) new URL(request.url().replace(" ", "%20")).openConnection();
            connection.setConnectTimeout(CONNECT_TIME_OUT);
            connection.setReadTimeout(CONNECT_TIME_OUT);
            connection.setRequestMethod(request.method());
            connection.setUseCaches(false);
            for (String[] header : request.headers()) {
                // A null header value is sent as empty; addRequestProperty keeps repeated names as
                // separate values.
                connection.addRequestProperty(header[0], header[1] == null ? "" : header[1]);
            }
            // A GET never sends a body, even when one is set; any body sent is labeled as UTF-8
            // JSON.
            if (request.body() != null && !"GET".equalsIgnoreCase(request.method())) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(request.body().getBytes(UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            // Measured once the status line is in, so a non-2xx answer still updates it;
            // 250,000,000 ns elapsed gives 250 ms. Timeouts and connection errors leave the
            // previous value in place.
            mLastRtt = (System.nanoTime() - start) / 1000000;
            // Integer division picks the status class: 204 / 100 is 2, a success, while 304 / 100
            // is 3, a failure.
            if (status / 100 != 2) {
                FinLog.e(TAG, request.url() + " answered HTTP " + status);
                errorCode = RTCErrorCode.RongRTCCodeHttpError.getValue();
            }
            // The body is read only for a 2xx answer; a read error there lands in the generic
            // catch as RongRTCCodeHttpError.
            body = errorCode == 0 ? readAll(connection.getInputStream()) : null;
        } catch (SocketTimeoutException e) {
            FinLog.e(TAG, request.url() + " timed out: " + e.getMessage());
            body = null;
            errorCode = RTCErrorCode.RongRTCCodeHttpTimeoutError.getValue();
        } catch (Exception e) {
            FinLog.e(TAG, request.url() + " failed: " + e);
            body = null;
            errorCode = RTCErrorCode.RongRTCCodeHttpError.getValue();
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on every path.
                connection.disconnect();
            }
        }
        // The callback runs after the connection is closed and outside the try, so an exception it
        // throws is not reported as a request failure.
        if (callback == null) {
            return;
        }
        if (errorCode != 0) {
            callback.onFailure(errorCode);
        } else {
            callback.onResponse(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // Decoding the whole buffer once, not chunk by chunk, keeps a UTF-8 character that is
            // split across two 4096-byte reads intact.
            return new String(buffer.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
    }
}
