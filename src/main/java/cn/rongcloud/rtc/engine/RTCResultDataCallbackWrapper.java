/*
 * Applies the same report-then-forward order to callbacks that carry a value. Reporting goes
 * through RTCResultCallbackWrapper.report, so its four cases apply unchanged, and the data itself
 * is never reported.
 */
package cn.rongcloud.rtc.engine;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.ReportUtil;

/**
 * The data-callback twin of RTCResultCallbackWrapper.
 */
public class RTCResultDataCallbackWrapper<T> implements IRCRTCResultDataCallback<T> {
    private final IRCRTCResultDataCallback<T> mCallback;
    private final ReportUtil.TAG mTag;
    private final String mRoomId;

    public RTCResultDataCallbackWrapper(IRCRTCResultDataCallback<T> callback, ReportUtil.TAG tag, String roomId) {
        mCallback = callback;
        mTag = tag;
        mRoomId = roomId;
    }

    /**
     * Builds with no tag and no room id, so report returns at once for both outcomes.
     */
    public RTCResultDataCallbackWrapper(IRCRTCResultDataCallback<T> callback, boolean report) {
        this(callback, null, null);
    }

    @Override
    public void onSuccess(T data) {
        RTCResultCallbackWrapper.report(mTag, mRoomId, null);
        if (mCallback != null) {
            mCallback.onSuccess(data);
        }
    }

    @Override
    public void onFailed(RTCErrorCode errorCode) {
        RTCResultCallbackWrapper.report(mTag, mRoomId, errorCode);
        if (mCallback != null) {
            mCallback.onFailed(errorCode);
        }
    }
}
