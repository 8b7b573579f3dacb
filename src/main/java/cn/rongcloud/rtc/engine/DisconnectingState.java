package cn.rongcloud.rtc.engine;

import android.os.Message;

/**
 * Entered once a room is released and its leave signal sent; nothing is left to tear down here, so
 * it goes straight on to IdleState, where the messages deferred by the release (1011, 10000) run.
 */
public class DisconnectingState extends AbstractBaseState {

    public DisconnectingState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public String getName() {
        return "DisconnectingState";
    }

    @Override
    public void enter() {
        super.enter();
        // performTransitions picks this up in the same loop, so no message is ever handled in this
        // state.
        transitionTo(mEngine.mIdleState);
    }

    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper obj) {
        return false;
    }
}
