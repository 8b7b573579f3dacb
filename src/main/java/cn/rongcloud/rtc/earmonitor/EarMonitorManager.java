package cn.rongcloud.rtc.earmonitor;

import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

/**
 * In-ear monitoring: the microphone played back into the headset. Without a vendor ear-return
 * kit the record source stays as it is and the default microphone's input echoes itself.
 */
public class EarMonitorManager {

    public void enable(boolean enable) {
        // The default audio stream is cast to the mic stream. When there is none, nothing changes.
        RCMicOutputStreamImpl mic = (RCMicOutputStreamImpl) RTCEngineImpl.getInstance().getDefaultAudioStream();
        if (mic != null) {
            mic.setEcho(enable);
        }
    }
}
