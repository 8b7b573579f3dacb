package cn.rongcloud.rtc.engine;

import android.os.Message;

// Initialised but not in a room. Its behaviour (join, unInit, tests) is still to be written.
public class IdleState extends AbstractBaseState {

    public IdleState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper obj) {
        return false;
    }
}
