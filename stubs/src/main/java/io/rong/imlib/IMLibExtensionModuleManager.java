// Stand-in for the IM client library's plug-in registry: creates modules by class name and tells them the IM events.
package io.rong.imlib;

import android.content.Context;
import io.rong.common.RLog;
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IMLibExtensionModuleManager {
    private static final String TAG = "IMLibExtensionModuleManager";
    private static final IMLibExtensionModuleManager sInstance = new IMLibExtensionModuleManager();
    private final List<IMLibExtensionModule> mModules = new CopyOnWriteArrayList<>();
    private final List<String> mNames = new ArrayList<>();

    public static IMLibExtensionModuleManager getInstance() {
        return sInstance;
    }

    /** A module registered after init or login is told the current state at once (on the IM thread). */
    public synchronized void registerModulesByName(List<String> classNames) {
        RongCoreClient client = RongCoreClient.getInstance();
        for (String name : classNames) {
            if (mNames.contains(name)) {
                continue;
            }
            try {
                final IMLibExtensionModule module = (IMLibExtensionModule) Class.forName(name).getDeclaredConstructor().newInstance();
                mNames.add(name);
                mModules.add(module);
                final Context context = client.mContext;
                final String appKey = client.mAppKey;
                final String userId = client.mUserId;
                final ConnectionStatus status = client.mStatus;
                RongCoreClient.post(() -> {
                    if (appKey != null) {
                        module.onCreate(context, appKey);
                    }
                    if (userId != null) {
                        module.onLogin(userId, userId);
                        module.onConnectStatusChanged(status);
                    }
                });
            } catch (Exception e) {
                RLog.e(TAG, "can't create module " + name + ": " + e);
            }
        }
    }

    void onCreate(final Context context, final String appKey) {
        RongCoreClient.post(() -> {
            for (IMLibExtensionModule module : mModules) {
                module.onCreate(context, appKey);
            }
        });
    }

    void onLogin(final String userId, final String token) {
        RongCoreClient.post(() -> {
            for (IMLibExtensionModule module : mModules) {
                module.onLogin(userId, token);
            }
        });
    }

    void onConnectStatusChanged(final ConnectionStatus status) {
        RongCoreClient.post(() -> {
            for (IMLibExtensionModule module : mModules) {
                module.onConnectStatusChanged(status);
            }
        });
    }

    void onReceivedMessage(final Message message) {
        RongCoreClient.post(() -> {
            for (IMLibExtensionModule module : mModules) {
                module.onReceivedMessage(message);
            }
        });
    }

    void onRTCRoomDataChanged(final String roomId) {
        RongCoreClient.post(() -> {
            for (IMLibExtensionModule module : mModules) {
                module.onRTCRoomDataChanged(roomId);
            }
        });
    }
}
