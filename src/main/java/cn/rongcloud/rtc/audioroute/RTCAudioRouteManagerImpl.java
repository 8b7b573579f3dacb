package cn.rongcloud.rtc.audioroute;

import android.media.AudioManager;

import cn.rongcloud.rtc.api.RCRTCAudioRouteManager;

/**
 * Owns speaker / earpiece / headset routing once initialised. Route detection and the
 * initialisation itself are later work; until then hasInit() is false and callers set the
 * AudioManager directly.
 */
public class RTCAudioRouteManagerImpl extends RCRTCAudioRouteManager {

    private static final RTCAudioRouteManagerImpl sInstance = new RTCAudioRouteManagerImpl();

    private AudioManager mAudioManager;

    public static RTCAudioRouteManagerImpl getInstance() {
        return sInstance;
    }

    @Override
    public boolean hasInit() {
        return mAudioManager != null;
    }

    public void setSpeakerphoneOn(boolean enable) {
        if (mAudioManager == null) {
            throw new IllegalStateException("audio route manager is not initialised");
        }
        mAudioManager.setSpeakerphoneOn(enable);
    }
}
