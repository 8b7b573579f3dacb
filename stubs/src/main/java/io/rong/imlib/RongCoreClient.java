// Stand-in for the IM client library's client: the connection side of the in-memory IM server of this process
// (init, connect, connection status and its listener, current user).
package io.rong.imlib;

import android.content.Context;
import android.text.TextUtils;
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RongCoreClient {
    private static final RongCoreClient sInstance = new RongCoreClient();
    // Every callback, listener call and module event runs here, one at a time and in order.
    private static final ExecutorService sDispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "IMDispatch");
        thread.setDaemon(true);
        return thread;
    });
    volatile Context mContext;
    volatile String mAppKey;
    volatile String mUserId;
    volatile ConnectionStatus mStatus = ConnectionStatus.UNCONNECTED;
    private volatile IRongCoreListener.ConnectionStatusListener mListener;

    public static RongCoreClient getInstance() {
        return sInstance;
    }

    public static String getVersion() {
        return "5.2.4";
    }

    public static void init(Context context, String appKey) {
        sInstance.mContext = context;
        sInstance.mAppKey = appKey;
        IMLibExtensionModuleManager.getInstance().onCreate(context, appKey);
    }

    /** There is no token server: the token IS the user id. Needs init() first. */
    public static void connect(final String token, final IRongCoreCallback.ConnectCallback callback) {
        if (TextUtils.isEmpty(token) || sInstance.mAppKey == null) {
            post(() -> {
                if (callback != null) {
                    callback.onError(IRongCoreEnum.CoreErrorCode.PARAMETER_ERROR);
                }
            });
            return;
        }
        sInstance.mUserId = token;
        IMLibExtensionModuleManager.getInstance().onLogin(token, token);
        changeConnectionStatus(ConnectionStatus.CONNECTED);
        post(() -> {
            if (callback != null) {
                callback.onSuccess(token);
            }
        });
    }

    /** What the IM server pushes: SIGN_OUT, KICKED_OFFLINE_BY_OTHER_CLIENT, NETWORK_UNAVAILABLE, CONNECTED again. */
    public static void changeConnectionStatus(final ConnectionStatus status) {
        sInstance.mStatus = status;
        post(() -> {
            IRongCoreListener.ConnectionStatusListener listener = sInstance.mListener;
            if (listener != null) {
                listener.onChanged(status);
            }
        });
        IMLibExtensionModuleManager.getInstance().onConnectStatusChanged(status);
    }

    public static void setConnectionStatusListener(IRongCoreListener.ConnectionStatusListener listener) {
        sInstance.mListener = listener;
    }

    public String getCurrentUserId() {
        return mUserId;
    }

    public ConnectionStatus getCurrentConnectionStatus() {
        return mStatus;
    }

    static void post(Runnable task) {
        sDispatcher.execute(task);
    }
}
