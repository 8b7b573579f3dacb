package cn.rongcloud.rtc;

import android.content.Context;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import io.rong.imlib.IMLibExtensionModule;
import io.rong.imlib.IRongCoreListener;
import io.rong.imlib.model.Message;

/**
 * Created by the IM library from its class name (RTCEngineImpl registers it); passes the IM events to the engine.
 */
public class RongRTCExtensionModule implements IMLibExtensionModule {

    /**
     * The module keeps no state of its own. Each IM callback is forwarded unchanged to the engine
     * singleton.
     */
    @Override
    public void onCreate(Context context, String appKey) {
        // The engine gets its app key from the IM library's create call.
        RTCEngineImpl.getInstance().setAppKey(appKey);
    }

    @Override
    public void onLogin(String userId, String token) {
        RTCEngineImpl.getInstance().onIMLogin(userId, token);
    }

    @Override
    public void onConnectStatusChanged(IRongCoreListener.ConnectionStatusListener.ConnectionStatus status) {
        RTCEngineImpl.getInstance().onIMConnectChanged(status);
    }

    @Override
    public void onReceivedMessage(Message message) {
        RTCEngineImpl.getInstance().onReceivedMessage(message);
    }

    /** The audience pulls its room's key-values again (2086); other rooms and states ignore it. */
    @Override
    public void onRTCRoomDataChanged(String roomId) {
        // Only the room id goes with the message; the engine decides whether it applies.
        RTCEngineImpl.getInstance().sendMessage(2086, roomId);
    }
}
