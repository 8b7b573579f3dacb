/*
 * Bridges the media-server client to the IM library. It reads the current user id, and it turns
 * the IM library's callback-based RTC token request into a blocking call that waits at most ten
 * seconds. The answer, either a token or an error code, passes from the callback thread to the
 * waiting thread through a one-slot array guarded by a count-down latch.
 */
package cn.rongcloud.rtc.signal;

import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.RongCoreClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The IM side of signalling that the media-server client needs: the current user and RTC tokens.
 */
public class IMSignalWrapper {
    private static final String TAG = "IMSignalWrapper";
    private static final long TOKEN_TIMEOUT_SECONDS = 10;

    public String getUserId() {
        return RongCoreClient.getInstance().getCurrentUserId();
    }

    /** Blocks until the IM server gives a fresh RTC token for the room; never call it on the IM thread. */
    public AsyncResult<String> syncGetRTCToken(String roomId, int roomType, int liveType) {
        final CountDownLatch latch = new CountDownLatch(1);
        // countDown before the write becomes visible to the thread returning from await, so the
        // slot needs no volatile.
        final Object[] result = new Object[1];
        IMLibRTCClient.getInstance().getRTCToken(roomId, new IRongCoreCallback.ResultCallback<String>() {
            @Override
            public void onSuccess(String token) {
                result[0] = token;
                latch.countDown();
            }

            @Override
            public void onError(IRongCoreEnum.CoreErrorCode code) {
                // The IM error is mapped onto the engine's code through its numeric value.
                result[0] = RTCErrorCode.valueOf(code.getValue());
                latch.countDown();
            }
        });
        try {
            // After a timeout, a late callback still fills the slot and counts down, but nothing
            // reads it any more.
            if (!latch.await(TOKEN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                FinLog.e(TAG, "syncGetRTCToken timed out, roomId: " + roomId);
                return new AsyncResult<String>(RTCErrorCode.UnknownError);
            }
        } catch (InterruptedException e) {
            // Sets the interrupt flag again after await consumed it, so the caller's thread still
            // sees the interrupt.
            Thread.currentThread().interrupt();
            return new AsyncResult<String>(RTCErrorCode.UnknownError);
        }
        if (result[0] instanceof RTCErrorCode) {
            return new AsyncResult<String>((RTCErrorCode) result[0]);
        }
        return new AsyncResult<String>((String) result[0]);
    }
}
