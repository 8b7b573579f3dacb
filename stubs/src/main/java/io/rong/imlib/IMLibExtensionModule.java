// Stand-in for the IM client library's extension module type: what a module registered by class name is told.
package io.rong.imlib;

import android.content.Context;
import io.rong.imlib.model.Message;

public interface IMLibExtensionModule {
    void onCreate(Context context, String appKey);

    void onLogin(String userId, String token);

    void onConnectStatusChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus status);

    void onReceivedMessage(Message message);

    /** The key-values of this RTC room changed. */
    void onRTCRoomDataChanged(String roomId);
}
