package cn.rongcloud.rtc.base;

/**
 * The result of a blocking call: either data or an error code.
 */
public class AsyncResult<T> {
    private final T mData;
    private final RTCErrorCode mErrorCode;

    /**
     * Data results have a null error code. A null passed as the error code also counts as success,
     * because isFailed checks only the code.
     */
    public AsyncResult(T data) {
        mData = data;
        mErrorCode = null;
    }

    public AsyncResult(RTCErrorCode errorCode) {
        mData = null;
        mErrorCode = errorCode;
    }

    public boolean isFailed() {
        return mErrorCode != null;
    }

    public RTCErrorCode getErrorCode() {
        return mErrorCode;
    }

    public T getData() {
        return mData;
    }
}
