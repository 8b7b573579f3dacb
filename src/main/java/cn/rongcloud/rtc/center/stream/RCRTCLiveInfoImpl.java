package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

import com.google.gson.Gson;

/**
 * The live info of a publish: the live URL for the audience and the mix (MCU) config server URL.
 * The mix requests go through the engine (5020, 5035), which sends them while in the room.
 */
public class RCRTCLiveInfoImpl implements RCRTCLiveInfo {
    private final String mLiveUrl;
    private final String mConfigUrl;

    public RCRTCLiveInfoImpl(String liveUrl, String configUrl) {
        mLiveUrl = liveUrl;
        mConfigUrl = configUrl;
    }

    @Override
    public String getLiveUrl() {
        return mLiveUrl;
    }

    public String getConfigUrl() {
        return mConfigUrl;
    }

    @Override
    public void setMixConfig(RCRTCMixConfig config, IRCRTCResultCallback callback) {
        // The config travels as Gson JSON together with the config server URL.
        RTCEngineImpl.getInstance().sendMessage(5020, mConfigUrl, new Gson().toJson(config), callback);
    }

    @Override
    public void enableInnerCDN(boolean enable, IRCRTCResultCallback callback) {
        // For example, enable true gives {"innerCDN":true}; the flag is also passed on its own.
        String configJson = "{\"innerCDN\":" + enable + "}";
        RTCEngineImpl.getInstance().sendMessage(5035, mConfigUrl, configJson, enable, callback);
    }
}
