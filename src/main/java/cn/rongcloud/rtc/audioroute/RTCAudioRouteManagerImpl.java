/*
 * Keeps one process-wide router that, after init, watches wired-headset and Bluetooth SCO
 * broadcasts and applies the resulting route to the system AudioManager. updateRoute is the one
 * place the route is computed, applied and announced. It runs on init, on each broadcast and on
 * setSpeakerphoneOn. The speaker choice is kept apart from the route, so unplugging a headset
 * returns to the last choice.
 */
package cn.rongcloud.rtc.audioroute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import cn.rongcloud.rtc.api.RCRTCAudioRouteManager;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Owns speaker / earpiece / headset routing once initialised: a wired or Bluetooth headset wins,
 * otherwise the speakerphone choice decides. Each route change goes to the listeners.
 */
public class RTCAudioRouteManagerImpl extends RCRTCAudioRouteManager {

    private static final String TAG = "RTCAudioRouteManager";
    private static final RTCAudioRouteManagerImpl sInstance = new RTCAudioRouteManagerImpl();

    /**
     * Copy-on-write, so listeners can be added or removed while updateRoute iterates without
     * taking the lock.
     */
    private final List<RCAudioRouteChangeListener> mListeners = new CopyOnWriteArrayList<>();
    private Context mContext;
    private AudioManager mAudioManager;
    /**
     * The speaker choice, kept even while a headset overrides it.
     */
    private boolean mSpeakerOn;
    /**
     * Last announced route. It is null before init and after unInit, so the next computed route is
     * always announced.
     */
    private RCAudioRouteType mRoute;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRoute();
        }
    };

    public static RTCAudioRouteManagerImpl getInstance() {
        return sInstance;
    }

    @Override
    public synchronized void init(Context context) {
        // A repeated init is a no-op, and a null context leaves the manager uninitialised.
        if (mAudioManager != null || context == null) {
            return;
        }
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Starting from the system state means init changes nothing unless a headset is connected.
        mSpeakerOn = mAudioManager.isSpeakerphoneOn();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        mContext.registerReceiver(mReceiver, filter);
        updateRoute();
    }

    @Override
    public synchronized void unInit() {
        // Unregistering only when initialised avoids the IllegalArgumentException
        // unregisterReceiver throws for a receiver that is not registered.
        if (mAudioManager != null) {
            mContext.unregisterReceiver(mReceiver);
            mAudioManager = null;
            mContext = null;
            mRoute = null;
        }
    }

    @Override
    public synchronized boolean hasInit() {
        return mAudioManager != null;
    }

    /** The listener is told the current route at once if it is known. */
    public void addListener(RCAudioRouteChangeListener listener) {
        mListeners.add(listener);
        RCAudioRouteType route = mRoute;
        if (route != null) {
            listener.onAudioRouteChanged(route);
        }
    }

    public void removeListener(RCAudioRouteChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Throws IllegalStateException before init. Otherwise the choice is stored under the lock, and
     * the route is recomputed after the lock is released.
     */
    public void setSpeakerphoneOn(boolean enable) {
        synchronized (this) {
            if (mAudioManager == null) {
                throw new IllegalStateException("audio route manager is not initialised");
            }
            mSpeakerOn = enable;
        }
        updateRoute();
    }

    private void updateRoute() {
        RCAudioRouteType route;
        synchronized (this) {
            if (mAudioManager == null) {
                return;
            }
            // Wired beats Bluetooth, which beats the speaker flag. For example, with the speaker
            // chosen and a wired headset plugged in, the route is HEADSET and the speaker is
            // turned off; on unplugging, it is SPEAKER_PHONE again.
            route = mAudioManager.isWiredHeadsetOn() ? RCAudioRouteType.HEADSET
                    : mAudioManager.isBluetoothScoOn() ? RCAudioRouteType.HEADSET_BLUETOOTH
                    : mSpeakerOn ? RCAudioRouteType.SPEAKER_PHONE : RCAudioRouteType.EARPIECE;
            // Applied on every call, even when the route is unchanged, so the system speaker state
            // follows the computed route.
            mAudioManager.setSpeakerphoneOn(route == RCAudioRouteType.SPEAKER_PHONE);
            if (route == mRoute) {
                return;
            }
            mRoute = route;
        }
        FinLog.i(TAG, "audio route: " + route);
        // Listeners run after the lock is released, so a slow listener does not block other
        // callers of the manager.
        for (RCAudioRouteChangeListener listener : mListeners) {
            listener.onAudioRouteChanged(route);
        }
    }
}
