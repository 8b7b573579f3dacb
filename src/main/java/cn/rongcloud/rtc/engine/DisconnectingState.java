package cn.rongcloud.rtc.engine;

import android.os.Message;

// The room has been released; finishes the teardown. Its behaviour is still to be written.
public class DisconnectingState extends AbstractBaseState {

    public DisconnectingState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper obj) {
        return false;
    }
}
