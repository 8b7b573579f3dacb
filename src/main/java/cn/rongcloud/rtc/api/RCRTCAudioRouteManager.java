package cn.rongcloud.rtc.api;

import android.content.Context;

import cn.rongcloud.rtc.audioroute.RTCAudioRouteManagerImpl;

/**
 * The audio route (speaker, earpiece, headset) manager; one instance per process. Once initialised
 * it owns the speakerphone and follows headsets being plugged in and out.
 */
public abstract class RCRTCAudioRouteManager {

    public static RCRTCAudioRouteManager getInstance() {
        return RTCAudioRouteManagerImpl.getInstance();
    }

    /**
     * Call this once before use. hasInit stays true until unInit.
     */
    public abstract void init(Context context);

    /**
     * After this call the manager no longer owns the speakerphone or follows headsets.
     */
    public abstract void unInit();

    public abstract boolean hasInit();
}
