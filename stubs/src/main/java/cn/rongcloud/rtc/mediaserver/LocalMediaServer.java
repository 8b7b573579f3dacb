// Stand-in for the media server: a small HTTP server on 127.0.0.1 that answers the engine's requests from what they carry.
package cn.rongcloud.rtc.mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoTrack;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.model.RTCStatusDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * SDP here is the core's plain text: the offer's "a=pub:&lt;audio|video&gt; &lt;streamId&gt; &lt;trackId&gt; &lt;tag&gt;"
 * lines are answered with "a=recv:&lt;trackId&gt;" and a publishList entry each, the subscribeList uris
 * with "a=send:&lt;uri&gt;"; a published track's uri is &lt;url&gt;/media/&lt;roomId&gt;/&lt;streamId&gt;/&lt;audio|video&gt;. Live rooms (RoomType 2) get "urls" {liveUrl, configUrl}; the live mix of
 * /broadcast/subscribe is the virtual user &lt;roomId&gt; with tag "RongCloudRTC". Media played for a uri (sendVideo,
 * sendAudio) reaches the remote tracks that receive it, as is, with no codec or network.
 */
public class LocalMediaServer {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int OK = 10000;
    private static final String LIVE_TAG = "RongCloudRTC";
    // uri -> the remote tracks of this process that receive it
    private static final Map<String, List<MediaStreamTrack>> sReceivers = new ConcurrentHashMap<>();

    private final AtomicInteger mFailNext = new AtomicInteger(0);
    private final AtomicLong mSsrc = new AtomicLong(1000);
    // room id -> broadcaster (user id) -> media types (0 audio, 1 video) it publishes; a room not in it answers every type asked
    private final Map<String, Map<String, Set<Integer>>> mLiveTypes = new ConcurrentHashMap<>();
    // room id -> the live mix config it was given last
    private final Map<String, String> mMixConfigs = new ConcurrentHashMap<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private volatile String mUrl;

    /** Starts on a free port and returns the base URL "http://127.0.0.1:PORT". */
    public synchronized String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        return mUrl;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public String getUrl() {
        return mUrl;
    }

    /** The receiving end of an answer's "a=send:" line: track gets what is played for uri until released. */
    public static void receive(String uri, MediaStreamTrack track) {
        sReceivers.computeIfAbsent(uri, k -> new CopyOnWriteArrayList<>()).add(track);
    }

    public static void release(MediaStreamTrack track) {
        for (List<MediaStreamTrack> tracks : sReceivers.values()) {
            tracks.remove(track);
        }
    }

    /** Plays the member who published uri: the frame reaches the video tracks that receive uri. */
    public void sendVideo(String uri, VideoFrame frame) {
        for (MediaStreamTrack track : sReceivers.getOrDefault(uri, Collections.<MediaStreamTrack>emptyList())) {
            if (track instanceof VideoTrack) {
                ((VideoTrack) track).getVideoSource().getCapturerObserver().onFrameCaptured(frame);
            }
        }
    }

    /** Plays the member who published uri: 16-bit PCM (e.g. 10 ms of it) reaches the audio tracks that receive uri. */
    public void sendAudio(String uri, byte[] pcm, int sampleRate, int channels) {
        for (MediaStreamTrack track : sReceivers.getOrDefault(uri, Collections.<MediaStreamTrack>emptyList())) {
            if (track instanceof AudioTrack) {
                ((AudioTrack) track).onData(pcm, sampleRate, channels);
            }
        }
    }

    /** Test side: the live mix config that the room's broadcasters set last, or null. */
    public String getMixConfig(String roomId) {
        return mMixConfigs.get(roomId);
    }

    /** The next answer, whatever its path, carries only this resultCode. */
    public void failNext(int resultCode) {
        mFailNext.set(resultCode);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String path = exchange.getRequestURI().getPath().trim();
            String text = read(exchange.getRequestBody());
            JSONObject body = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            String roomId = header(exchange, "RoomId");
            boolean live = "2".equals(header(exchange, "RoomType"));
            int fail = mFailNext.getAndSet(0);
            if (fail != 0) {
                answer = new JSONObject().put("resultCode", fail).toString();
            } else if (path.equals("/exchange")) {
                answer = exchange(body, roomId, live ? header(exchange, "UserId") : null);
            } else if (path.equals("/broadcast/subscribe")) {
                answer = subscribeLive(body);
            } else if (path.equals("/rtc/media/echo/start")) {
                // Each probe track comes back from its echo address, which answers the frames posted to it with them.
                JSONObject result = new JSONObject(exchange(body, roomId, null));
                JSONObject sdp = result.getJSONObject("sdp");
                sdp.put("sdp", sdp.getString("sdp").replaceAll("a=recv:(\\S+)", "$0\na=send:" + mUrl + "/rtc/media/echo/audio/$1"));
                answer = result.toString();
            } else if (path.startsWith("/rtc/media/echo/audio/")) {
                answer = ok().put("frames", body.getJSONArray("frames")).toString();
            } else if (path.equals("/server/mcu/config")) {
                mMixConfigs.put(roomId, text);
                JSONObject result = ok();
                if (body.has("innerCDN")) {
                    result.put("pull_url", new JSONObject().put("url", mUrl + "/cdn/" + roomId).put("broadcast", 0).toString());
                }
                answer = result.toString();
            } else if (path.startsWith("/cdn/")) {
                String query = exchange.getRequestURI().getQuery();
                // Each size has its own address.
                JSONObject data = new JSONObject().put("pull_url", "rtmp://127.0.0.1/live/" + path.substring(5)
                        + (query == null ? "" : "?" + query));
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=");
                    data.put(kv[0], Integer.parseInt(kv[1]));
                }
                answer = ok().put("data", data.toString()).toString();
            } else if (path.equals("/exit") && live) {
                publishLive(roomId, header(exchange, "UserId"), new JSONArray());
                answer = ok().toString();
            } else {
                // /exit of other rooms, /server/resolution/change, /rtc/media/clientaction, /broadcast/exit, /rtc/media/echo/stop
                answer = ok().toString();
            }
        } catch (JSONException | RuntimeException e) {
            answer = "{\"resultCode\":" + 50000 + "}";
        }
        byte[] bytes = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** liveUser: the broadcaster of a live room's exchange, else null. */
    private String exchange(JSONObject body, String roomId, String liveUser) throws JSONException {
        StringBuilder sdp = new StringBuilder("v=0\no=- 1 IN IP4 127.0.0.1\n");
        JSONArray publishList = new JSONArray();
        JSONObject offer = body.optJSONObject("sdp");
        for (String line : (offer == null ? "" : offer.optString("sdp")).split("\n")) {
            String[] fields = line.startsWith("a=pub:") ? line.substring(6).trim().split(" ", 4) : null;
            if (fields == null || fields.length < 4) {
                continue;
            }
            sdp.append("a=recv:").append(fields[2]).append('\n');
            publishList.put(new JSONObject().put("tag", fields[3]).put("mediaType", "audio".equals(fields[0]) ? 0 : 1)
                    .put("msid", fields[1]).put("uri", mUrl + "/media/" + roomId + "/" + fields[1] + "/" + fields[0])
                    .put("state", 0).put("ssrc", mSsrc.incrementAndGet()));
        }
        sends(body, sdp);
        JSONObject result = ok().put("sdp", answer(sdp)).put("publishList", publishList);
        if (liveUser != null) {
            publishLive(roomId, liveUser, publishList);
            result.put("urls", new JSONObject().put("liveUrl", mUrl + "/live/" + roomId).put("configUrl", mUrl));
        }
        return result.toString();
    }

    /**
     * The broadcaster now publishes just publishList; the room's live mix carries each media type its broadcasters
     * publish, and the audience reads it as "mcu_uris" (gone when the mix is empty).
     */
    private synchronized void publishLive(String roomId, String userId, JSONArray publishList) throws JSONException {
        Set<Integer> types = new HashSet<>();
        for (int i = 0; i < publishList.length(); i++) {
            types.add(publishList.getJSONObject(i).getInt("mediaType"));
        }
        mLiveTypes.putIfAbsent(roomId, new ConcurrentHashMap<String, Set<Integer>>());
        mLiveTypes.get(roomId).put(userId, types);
        JSONArray mix = liveMix(mUrl + "/live/" + roomId, 2, null);
        IMLibRTCClient.setRTCRoomDataAs(roomId, new RTCStatusDate("mcu_uris", mix.length() == 0 ? null : mix.toString()));
    }

    private String subscribeLive(JSONObject body) throws JSONException {
        StringBuilder sdp = new StringBuilder("v=0\no=- 1 IN IP4 127.0.0.1\n");
        sends(body, sdp);
        JSONObject result = ok();
        String liveUrl = body.optString("liveUrl");
        int cut = liveUrl.lastIndexOf("/live/");
        if (cut >= 0) {
            result.put("mcuPublishList", liveMix(liveUrl, body.optInt("mediaType", 2), sdp))
                    .put("roomId", liveUrl.substring(cut + 6));
        }
        return result.put("sdp", answer(sdp)).toString();
    }

    /** The media infos of a live mix (those of mediaType: 0 audio, 1 video, 2 both) as far as it was published; sdp gets their sends. */
    private JSONArray liveMix(String liveUrl, int mediaType, StringBuilder sdp) throws JSONException {
        String roomId = liveUrl.substring(liveUrl.lastIndexOf("/live/") + 6);
        Map<String, Set<Integer>> broadcasters = mLiveTypes.get(roomId);
        Set<Integer> published = new HashSet<>();
        for (Set<Integer> types : broadcasters == null ? new HashSet<Set<Integer>>() : broadcasters.values()) {
            published.addAll(types);
        }
        JSONArray mcuList = new JSONArray();
        for (int type = 0; type < 2; type++) {
            if ((mediaType == 2 || mediaType == type) && (broadcasters == null || published.contains(type))) {
                String uri = liveUrl + "/" + (type == 0 ? "audio" : "video");
                if (sdp != null) {
                    sdp.append("a=send:").append(uri).append('\n');
                }
                mcuList.put(new JSONObject().put("tag", LIVE_TAG).put("mediaType", type)
                        .put("msid", roomId + "_" + LIVE_TAG).put("uri", uri).put("state", 0).put("ssrc", mSsrc.incrementAndGet()));
            }
        }
        return mcuList;
    }

    private static void sends(JSONObject body, StringBuilder sdp) {
        JSONArray subs = body.optJSONArray("subscribeList");
        for (int i = 0; subs != null && i < subs.length(); i++) {
            JSONObject sub = subs.optJSONObject(i);
            if (sub != null && sub.optString("uri").length() > 0) {
                sdp.append("a=send:").append(sub.optString("uri")).append('\n');
            }
        }
    }

    private static JSONObject answer(StringBuilder sdp) throws JSONException {
        return new JSONObject().put("type", "answer").put("sdp", sdp.toString());
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("resultCode", OK);
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), UTF_8);
    }
}
