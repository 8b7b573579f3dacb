package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.audioroute.RTCAudioRouteManagerImpl;

/**
 * The audio route (speaker, earpiece, headset) manager; one instance per process.
 */
public abstract class RCRTCAudioRouteManager {

    public static RCRTCAudioRouteManager getInstance() {
        return RTCAudioRouteManagerImpl.getInstance();
    }

    public abstract boolean hasInit();
}
