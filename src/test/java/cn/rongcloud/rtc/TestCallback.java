package cn.rongcloud.rtc;

import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Waits for one engine callback and keeps what it got. */
public class TestCallback<T> implements IRCRTCResultCallback, IRCRTCResultDataCallback<T> {
    /**
     * One count, so the first callback of any kind releases await(); later callbacks still
     * overwrite the fields but wake nothing.
     */
    private final CountDownLatch mLatch = new CountDownLatch(1);
    /**
     * Volatile because the engine calls back on its own thread and the test thread reads the
     * result.
     */
    public volatile T data;
    public volatile RTCErrorCode error;

    @Override
    public void onSuccess() {
        mLatch.countDown();
    }

    @Override
    public void onSuccess(T result) {
        data = result;
        mLatch.countDown();
    }

    @Override
    public void onFailed(RTCErrorCode errorCode) {
        error = errorCode;
        mLatch.countDown();
    }

    /** Waits for the callback; returns the error, null on success. */
    public RTCErrorCode await() throws InterruptedException {
        // Fails the test if no callback arrives within 10 seconds.
        assertTrue("no callback", mLatch.await(10, TimeUnit.SECONDS));
        return error;
    }

    /** Polls until the condition holds, for results that arrive on engine or IM threads. */
    public static void waitUntil(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            // The condition is checked before each sleep, so a condition that already holds
            // returns without waiting.
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public interface Condition {
        boolean holds();
    }
}
