package cn.rongcloud.rtc.engine;

import android.os.Message;

// No longer used; kept only because the engine still registers it.
public class ObserverState extends AbstractBaseState {

    public ObserverState(RTCEngineImpl engine) {
        super(engine);
    }

    /**
     * Claims no message in any case.
     */
    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper obj) {
        return false;
    }
}
