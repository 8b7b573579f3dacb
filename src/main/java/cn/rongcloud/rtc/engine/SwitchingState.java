package cn.rongcloud.rtc.engine;

import android.os.Message;

// A live-room role switch in progress. Its behaviour (5074, 5075) is still to be written.
public class SwitchingState extends AbstractBaseState {

    public SwitchingState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper obj) {
        return false;
    }
}
