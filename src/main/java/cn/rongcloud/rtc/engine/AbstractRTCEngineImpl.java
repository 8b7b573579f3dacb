/*
 * Runs every engine state on one "engine" HandlerThread. Other threads reach it through
 * sendMessage. processMessage hands each message to the current state, then performTransitions
 * applies any pending transitionTo: it calls exit on the old state, enter on the new one, and
 * replays the deferred messages. States must be registered with addState before transitionTo
 * accepts them, and setInitialState must come before start. Init completion is a separate counted
 * handshake: waitInitComplete blocks until notifyAndReInitCountDownLatch has been called as many
 * times as there have been waits.
 */
package cn.rongcloud.rtc.engine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.engine.tools.MultiRoomManager;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A small state machine on the "engine" thread: one message at a time goes to the current state;
 * a transitionTo() made while handling takes effect after the handler returns, and the deferred
 * messages are then put back at the front of the queue in their original order.
 */
public abstract class AbstractRTCEngineImpl extends RCRTCEngine {
    private static final String TAG = "AbstractRTCEngineImpl";
    /**
     * All state code runs on this handler's looper, so state fields are touched from that one
     * thread; sendMessage is the way in from any other thread.
     */
    private final Handler mHandler;
    private final List<AbstractBaseState> mStates = new ArrayList<>();
    /**
     * Holds copies made with Message.obtain, because the Looper recycles each dispatched Message
     * once handleMessage returns.
     */
    private final List<Message> mDeferredMessages = new ArrayList<>();
    private AbstractBaseState mInitialState;
    /**
     * Volatile because getCurrentState may be read from other threads while the engine thread
     * replaces it.
     */
    private volatile AbstractBaseState mCurrentState;
    /**
     * The pending target of transitionTo, or null; it is read and written only on the engine
     * thread.
     */
    private AbstractBaseState mDestState;
    private final Object mInitLock = new Object();
    // Each init() waits for its own completion: the n-th wait returns once n completions arrived.
    private int mInitWaits;
    private int mInitDone;
    // One for the whole engine: every state sees the same joined rooms.
    final MultiRoomManager mMultiRoomManager = new MultiRoomManager((RTCEngineImpl) this);

    /**
     * HandlerThread.getLooper blocks until the started thread has prepared its looper, so the
     * Handler is always bound to a live looper.
     */
    protected AbstractRTCEngineImpl() {
        HandlerThread thread = new HandlerThread("engine");
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
    }

    void addState(AbstractBaseState state) {
        if (!mStates.contains(state)) {
            mStates.add(state);
        }
    }

    void setInitialState(AbstractBaseState state) {
        mInitialState = state;
    }

    /**
     * mCurrentState is set at once, so getCurrentState answers immediately, but enter runs later
     * on the engine thread; the performTransitions after it applies a transitionTo made inside
     * enter.
     */
    void start() {
        mCurrentState = mInitialState;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCurrentState.enter();
                performTransitions();
            }
        });
    }

    public void sendMessage(int what, Object obj) {
        mHandler.sendMessage(mHandler.obtainMessage(what, obj));
    }

    /**
     * The (Object) cast selects the single-object overload instead of recursing, so the arguments
     * travel as one Object[]; e.g. sendMessage(2002, code, callback) gives msg.obj = {code,
     * callback}. A call with one argument binds to the other overload, so obj is that argument
     * itself.
     */
    public void sendMessage(int what, Object... args) {
        sendMessage(what, (Object) args);
    }

    public AbstractBaseState getCurrentState() {
        return mCurrentState;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * An unregistered state is only logged and the pending target is kept; if this is called twice
     * while one message is handled, the later call wins.
     */
    void transitionTo(AbstractBaseState dest) {
        if (!mStates.contains(dest)) {
            FinLog.e(TAG, "transitionTo: state not added " + dest);
            return;
        }
        mDestState = dest;
    }

    void deferMessage(Message msg) {
        mDeferredMessages.add(Message.obtain(msg));
    }

    void clearDeferredMessage() {
        mDeferredMessages.clear();
    }

    public void unhandledMessage(Message msg) {
        FinLog.w(TAG, "unhandledMessage: " + msg.what + " in " + (mCurrentState == null ? null : mCurrentState.getName()));
    }

    /**
     * Example: two callers wait before any init finishes and get tickets 1 and 2; the first
     * completion wakes both, only ticket 1 returns true, and ticket 2 waits for the next
     * completion. A wait that times out keeps its ticket. The loop also absorbs spurious wakeups.
     */
    boolean waitInitComplete(long timeoutMs) throws InterruptedException {
        synchronized (mInitLock) {
            int ticket = ++mInitWaits;
            long end = System.currentTimeMillis() + timeoutMs;
            while (mInitDone < ticket) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                mInitLock.wait(left);
            }
            return true;
        }
    }

    void notifyAndReInitCountDownLatch() {
        synchronized (mInitLock) {
            mInitDone++;
            // Wakes every waiter; each one rechecks its own ticket against the new count.
            mInitLock.notifyAll();
        }
    }

    private void processMessage(Message msg) {
        AbstractBaseState state = mCurrentState;
        boolean handled;
        try {
            handled = state != null && state.processMessage(msg);
        } catch (RuntimeException e) {
            // Keeps the engine thread alive; the failing message counts as handled.
            FinLog.e(TAG, "message " + msg.what + " failed in " + state.getName() + ": " + Log.getStackTraceString(e));
            handled = true;
        }
        if (!handled) {
            unhandledMessage(msg);
        }
        // Runs after every message, handled or not, so a transition requested while handling takes
        // effect before the next queued message.
        performTransitions();
    }

    private void performTransitions() {
        // With no transition pending, deferred messages stay held until some later transition.
        if (mDestState == null) {
            return;
        }
        // Loops because an enter may request another transition; e.g. entering DisconnectingState
        // exits it again and enters IdleState within the same call.
        while (mDestState != null) {
            AbstractBaseState dest = mDestState;
            mDestState = null;
            FinLog.i(TAG, "transition " + mCurrentState.getName() + " -> " + dest.getName());
            mCurrentState.exit();
            mCurrentState = dest;
            dest.enter();
        }
        // Walking backwards with front-of-queue inserts restores the original order: for deferred
        // [A, B], B goes to the front first and A ahead of it.
        for (int i = mDeferredMessages.size() - 1; i >= 0; i--) {
            mHandler.sendMessageAtFrontOfQueue(mDeferredMessages.get(i));
        }
        mDeferredMessages.clear();
    }
}
