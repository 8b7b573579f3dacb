package cn.rongcloud.rtc.base;

/**
 * A hook run synchronously inside an operation, before it completes.
 */
public interface RCRTCSyncCallBack {
    void syncActions();
}
