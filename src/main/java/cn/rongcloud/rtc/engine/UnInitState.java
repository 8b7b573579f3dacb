package cn.rongcloud.rtc.engine;

import android.os.Message;

// The initial state: the engine is not initialised. Its behaviour (init, login) is still to be written.
public class UnInitState extends AbstractBaseState {

    public UnInitState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper obj) {
        return false;
    }

    // Drops the per-user engine state after an IM sign-out.
    void imSignOut() {
    }
}
