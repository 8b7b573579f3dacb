/*
 * Base for the engine's states: each state keeps the engine and its MultiRoomManager, taken once
 * at construction. processMessage first lets the audience and in-room states rename some message
 * codes, then hands the message with its payload wrapped to the subclass's handleMessage. Sending,
 * state changes and callbacks are all delegated to the engine, and a helper turns the room's CDN
 * JSON value into a CDNResourceInfo.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCKickedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCCDNInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.tools.MultiRoomManager;
import cn.rongcloud.rtc.proxy.message.messagebeans.CDNResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBaseState {
    private static final String TAG = "AbstractBaseState";
    protected RTCEngineImpl mEngine;
    protected MultiRoomManager mMultiRoomManager;

    protected AbstractBaseState(RTCEngineImpl engine) {
        mEngine = engine;
        // Copied at construction, so the engine's manager must exist before its states are built.
        mMultiRoomManager = engine.mMultiRoomManager;
    }

    public void enter() {
        FinLog.d(TAG, "enter " + getName());
    }

    public void exit() {
        FinLog.d(TAG, "exit " + getName());
    }

    boolean processMessage(Message msg) {
        // Compares by identity with the engine's own state instances, so only those two objects
        // rewrite codes.
        if (this == mEngine.mAudienceState) {
            liveUrlRequestForAudience(msg);
        } else if (this == mEngine.mInRoomState && msg.what == 1012) {
            // The IM link is back: the room is rejoined.
            msg.what = 8101;
        }
        // The result is whatever handleMessage returns for the possibly rewritten code.
        return handleMessage(msg, new MsgObjectWraper(msg.obj));
    }

    /**
     * The API's live-URL requests under the codes AudienceState handles: 5000 is its 5030 (the same
     * payload), 5010 an unsubscribe (4040) of the live-mix streams.
     */
    private void liveUrlRequestForAudience(Message msg) {
        if (msg.what == 5000) {
            msg.what = 5030;
        } else if (msg.what == 5010 && mEngine.mRoom != null) {
            List<RCRTCInputStream> streams = new ArrayList<>();
            List<RCRTCInputStream> live = mEngine.mRoom.getLiveStreams();
            // A null live list counts as empty, which gives an unsubscribe of no streams.
            for (RCRTCInputStream stream : live == null ? new ArrayList<RCRTCInputStream>() : live) {
                // The CDN stream is left out; only the other live streams go into the 4040 list.
                if (!(stream instanceof RCRTCCDNInputStream)) {
                    streams.add(stream);
                }
            }
            // The item at index 1 of the old payload is read before msg.obj is replaced, and
            // travels on with the stream list.
            msg.obj = new Object[]{streams, new MsgObjectWraper(msg.obj).getData(1)};
            msg.what = 4040;
        }
    }

    protected abstract boolean handleMessage(Message msg, MsgObjectWraper obj);

    public String getName() {
        return getClass().getSimpleName();
    }

    public void sendMessage(int what, Object obj) {
        mEngine.sendMessage(what, obj);
    }

    public void sendMessage(int what, Object... args) {
        // The cast passes the whole argument array as one object rather than spreading it.
        mEngine.sendMessage(what, (Object) args);
    }

    protected void transitionTo(AbstractBaseState dest) {
        mEngine.transitionTo(dest);
    }

    protected void onFailedCallback(RTCErrorCode code, IRCRTCFailedCallback callback) {
        mEngine.onFailedCallback(code, callback);
    }

    protected void onSuccessCallback(IRCRTCResultCallback callback) {
        mEngine.onSuccessCallback(callback);
    }

    protected void onSuccessCallback(Object data, IRCRTCResultDataCallback callback) {
        mEngine.onSuccessCallback(data, callback);
    }

    protected void onKickedCallback(IRCRTCKickedCallback callback) {
        mEngine.onKickedCallback(callback);
    }

    protected void postCallback(Runnable runnable) {
        mEngine.postCallback(runnable);
    }

    public MultiRoomManager getMultiRoomManager() {
        return mMultiRoomManager;
    }

    /**
     * Builds the room's CDN info from the "cdn_uris" KV value, a JSON array holding one pull-url
     * object with "enableInnerCDN"; null when the value is empty or malformed.
     */
    protected CDNResourceInfo setCDNResourceInfo(String cdnUrisJson) {
        if (TextUtils.isEmpty(cdnUrisJson)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(cdnUrisJson);
            if (array.length() == 0) {
                return null;
            }
            // Only the first element is used; a missing enableInnerCDN key reads as false.
            JSONObject obj = array.getJSONObject(0);
            CDNResourceInfo info = new CDNResourceInfo(obj.toString());
            info.setEnableInnerCDN(obj.optBoolean("enableInnerCDN"));
            return info;
        } catch (JSONException e) {
            FinLog.e(TAG, "setCDNResourceInfo: bad cdn_uris " + cdnUrisJson);
            return null;
        }
    }
}
