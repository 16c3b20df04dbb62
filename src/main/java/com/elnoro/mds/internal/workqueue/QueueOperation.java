/*
 * Runs one queued unit of work, tracking it in an atomic five-value state so run, completion,
 * error and cancellation can race across threads. run calls the subclass hook protectedRun and may
 * arm a main-looper timeout that cancels the operation. The subclass reports its outcome through
 * onCompleted or onError, during protectedRun or later, and whichever path reaches FINISHED calls
 * onStop, which releases the queue semaphore and the timer.
 */
package com.elnoro.mds.internal.workqueue;

import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public abstract class QueueOperation<T> implements Runnable {
    public static final int STATE_WAITING = 0;
    public static final int STATE_RUNNING_BUSY = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_STOP_PENDING = 3;
    public static final int STATE_FINISHED = 4;
    /**
     * Swapped to null on release, so the permit goes back at most once.
     */
    private AtomicReference<Semaphore> queueBlockingSemaphore = new AtomicReference<>();

    private static final long DEFAULT_TIMEOUT_MS = 0;
    private AtomicInteger state = new AtomicInteger(STATE_WAITING);
    private Handler timeoutHandler;
    private long timeout = DEFAULT_TIMEOUT_MS;
    private Object tag;

    @Override
    public final void run() {
        // Fails when cancel already moved WAITING to FINISHED; the queue is still released.
        if (!state.compareAndSet(STATE_WAITING, STATE_RUNNING_BUSY)) {
            // cancelled before even run() was called
            releaseQueue();
            return;
        }

        // Zero, the default, arms no timer.
        if (timeout > 0) {
            timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancel(new TimeoutException("Queue operation timed out"));
                }
            }, timeout);
        }

        try {
            protectedRun();
        } catch (Throwable throwable) {
            onError(throwable);
        }

        // RUNNING_BUSY means no outcome was reported yet, so the operation waits in RUNNING for a
        // later callback; STOP_PENDING means one came during protectedRun, and onStop runs now,
        // after protectedRun has returned.
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_RUNNING)) {
            if (state.compareAndSet(STATE_STOP_PENDING, STATE_FINISHED)) {
                onStop();
            }
        }
    }

    public int getState() {
        return state.get();
    }

    public void cancel()
    {
        cancel(new OperationCanceledException("Queue operation cancelled"));
    }

    public void cancel(Throwable throwable)
    {
        onError(throwable);
    }

    protected void protectedRun() throws Throwable
    {

    }

    public long getTimeout()
    {
        return timeout;
    }

    public void setTimeout(long timeoutMs)
    {
        timeout = timeoutMs;
    }

    public void setQueueBlockingSemaphore(Semaphore semaphore)
    {
        queueBlockingSemaphore.set(semaphore);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return this.tag;
    }

    protected void onCompleted(T result) {
        // Example: called inside protectedRun it only marks STOP_PENDING; after run has set
        // RUNNING it finishes and stops at once; before run it marks FINISHED; when already
        // FINISHED nothing changes.
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_STOP_PENDING)) {
            if (state.compareAndSet(STATE_RUNNING, STATE_FINISHED)) {
                onStop();
            }
            else {
                state.compareAndSet(STATE_WAITING, STATE_FINISHED);
            }
        }
    }

    protected void onCompleted() {
        onCompleted(null);
    }

    protected void onError(Throwable throwable)
    {
        if (!state.compareAndSet(STATE_RUNNING_BUSY, STATE_STOP_PENDING)) {
            if (state.compareAndSet(STATE_RUNNING, STATE_FINISHED)) {
                onStop();
            }
            else {
                state.compareAndSet(STATE_WAITING, STATE_FINISHED);
            }
        }
    }

    protected void onStop()
    {
        releaseQueue();
        // Drops the pending timeout so it cannot fire cancel after the operation has ended.
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacksAndMessages(null);
    }

    protected void releaseQueue()
    {
        Semaphore semaphore = queueBlockingSemaphore.getAndSet(null);
        if (semaphore != null) {
            semaphore.release();
        }
    }
}
