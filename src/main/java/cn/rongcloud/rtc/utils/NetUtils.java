/*
 * Reports network connectivity in two ways. A callback on the system's default network pushes each
 * change to the engine singleton as a NetState, and a one-shot query describes the active network
 * as text. The callback lives in one static field that register and unregister share, and both
 * methods are synchronized on the class.
 */
package cn.rongcloud.rtc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import cn.rongcloud.rtc.engine.RTCEngineImpl;

public final class NetUtils {
    /**
     * Non-null exactly while a callback is registered, so it also guards against registering
     * twice.
     */
    private static ConnectivityManager.NetworkCallback sNetworkCallback;

    private NetUtils() {
    }

    /** From init to unInit the engine hears of each change of the device's default network (onNetStateChanged). */
    public static synchronized void registerNetStateListener(Context context) {
        // registerDefaultNetworkCallback does not exist below Android N, so older devices get no
        // change events at all.
        if (sNetworkCallback != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        sNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                // Wi-Fi wins over cellular when a network has both transports; any other transport
                // maps to OTHER, and every capability update reports again.
                RTCEngineImpl.getInstance().onNetStateChanged(
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? NetState.WIFI
                                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? NetState.MOBILE
                                : NetState.OTHER);
            }

            @Override
            public void onLost(Network network) {
                RTCEngineImpl.getInstance().onNetStateChanged(NetState.NONE);
            }
        };
        connectivity(context).registerDefaultNetworkCallback(sNetworkCallback);
    }

    public static synchronized void unregisterNetStateListener(Context context) {
        if (sNetworkCallback != null) {
            connectivity(context).unregisterNetworkCallback(sNetworkCallback);
            // Cleared after unregistering so that a later register call can install a new
            // callback.
            sNetworkCallback = null;
        }
    }

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The active network as text: "none", "wifi", "mobile-<subtype>" or the type name. */
    public static String getNetworkStrState(Context context) {
        if (context == null) {
            return "none";
        }
        try {
            ConnectivityManager manager = connectivity(context);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile-" + info.getSubtypeName();
            }
            return info.getTypeName();
        } catch (SecurityException e) {
            return "unknown";
        }
    }
}
