/*
 * Result of subscribeLiveStream: success or failure, plus the video and audio streams received.
 */
package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;

public interface RCRTCLiveCallback extends IRCRTCFailedCallback {
    void onSuccess();

    void onVideoStreamReceived(RCRTCVideoInputStream stream);

    void onAudioStreamReceived(RCRTCAudioInputStream stream);
}
