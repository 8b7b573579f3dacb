/*
 * Wraps an IRCRTCResultCallback so that each outcome is first passed to the shared static report,
 * then forwarded. Because reporting comes first, an exception thrown by the user callback cannot
 * skip the report.
 */
package cn.rongcloud.rtc.engine;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.ReportUtil;

/**
 * Reports the result under its tag (unless built with report=false), then forwards it to the
 * user callback, which may be null.
 */
public class RTCResultCallbackWrapper implements IRCRTCResultCallback {
    private final IRCRTCResultCallback mCallback;
    private final ReportUtil.TAG mTag;
    private final String mRoomId;

    public RTCResultCallbackWrapper(IRCRTCResultCallback callback, ReportUtil.TAG tag, String roomId) {
        mCallback = callback;
        mTag = tag;
        mRoomId = roomId;
    }

    public RTCResultCallbackWrapper(IRCRTCResultCallback callback, ReportUtil.TAG tag) {
        this(callback, tag, null);
    }

    public RTCResultCallbackWrapper(IRCRTCResultCallback callback, boolean report) {
        // No tag is given, so nothing is reported: the handlers of these calls report themselves.
        this(callback, null, null);
    }

    @Override
    public void onSuccess() {
        report(mTag, mRoomId, null);
        if (mCallback != null) {
            mCallback.onSuccess();
        }
    }

    @Override
    public void onFailed(RTCErrorCode errorCode) {
        report(mTag, mRoomId, errorCode);
        if (mCallback != null) {
            mCallback.onFailed(errorCode);
        }
    }

    /**
     * Four outcomes: no tag reports nothing; success with a room id calls appRes(tag, roomId);
     * success without one records KEY_CODE as CODE_SUCCESS; a failure adds KEY_ROOMID only when a
     * room id is present.
     */
    static void report(ReportUtil.TAG tag, String roomId, RTCErrorCode errorCode) {
        if (tag == null) {
            return;
        }
        if (errorCode == null) {
            if (roomId != null) {
                ReportUtil.appRes(tag, roomId);
            } else {
                ReportUtil.appRes(tag, ReportUtil.KEY_CODE, ReportUtil.CODE_SUCCESS);
            }
        } else if (roomId != null) {
            ReportUtil.appError(tag, errorCode, ReportUtil.KEY_ROOMID, roomId);
        } else {
            ReportUtil.appError(tag, errorCode);
        }
    }
}
