package cn.rongcloud.rtc.earmonitor;

/**
 * In-ear monitoring (the microphone played back into the headset). The device side is later work;
 * the switch is kept.
 */
public class EarMonitorManager {

    private boolean mEnabled;

    public void enable(boolean enable) {
        mEnabled = enable;
    }
}
