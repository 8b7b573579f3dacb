package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;

/**
 * What a live broadcaster gets back from publishing: the URL an audience subscribes to and the
 * mix settings.
 */
public interface RCRTCLiveInfo {
    String getLiveUrl();

    /**
     * The outcome arrives through the callback, not through a return value.
     */
    void setMixConfig(RCRTCMixConfig config, IRCRTCResultCallback callback);

    void enableInnerCDN(boolean enable, IRCRTCResultCallback callback);
}
