// Stand-in for the native-backed playout track: keeps its listener and settings.
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.core.audio.CustomAudioTrack;

public class RongAudioTrack implements CustomAudioTrack.AudioTrackProxy {

    private IRCRTCAudioDataListener mAudioDataListener;
    private boolean mProbe;

    public void setAudioDataListener(IRCRTCAudioDataListener listener) {
        mAudioDataListener = listener;
    }

    public void enableRTCProbe(boolean enable) {
        mProbe = enable;
    }

    /** Rebuilds the playout track for the current DevicesUtils play mode. */
    public void reCreateAudioTrack() {
    }
}
