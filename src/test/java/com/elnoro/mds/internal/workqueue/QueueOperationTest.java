/*
 * Checks the lifecycle of QueueOperation through a subclass that counts runs, stops and errors.
 * Cancel, completion during or after protectedRun, an exception and a timeout must each end in
 * STATE_FINISHED, with the queue semaphore released exactly once and onStop called at most once.
 * Later run, onCompleted and cancel calls must change nothing. Robolectric's main looper supplies
 * the clock that fires the timeout.
 */
package com.elnoro.mds.internal.workqueue;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueueOperationTest {

    /** Counts runs and stops; completes or throws inside protectedRun when asked. */
    private static class Op extends QueueOperation<String> {
        /**
         * Starts with no permits, so availablePermits counts how often the operation released the
         * queue.
         */
        final Semaphore queue = new Semaphore(0);
        final List<Throwable> errors = new ArrayList<>();
        boolean completeInRun;
        RuntimeException failInRun;
        int runs;
        int stops;
        /**
         * These stay -1 unless completeInRun makes protectedRun record them.
         */
        int stateInRun = -1;
        int stopsInRun = -1;

        Op() {
            setQueueBlockingSemaphore(queue);
        }

        @Override
        protected void protectedRun() {
            runs++;
            if (completeInRun) {
                onCompleted("done");
                // Read inside protectedRun, so they show the state before run has returned.
                stateInRun = getState();
                stopsInRun = stops;
            }
            if (failInRun != null) {
                throw failInRun;
            }
        }

        @Override
        protected void onError(Throwable throwable) {
            errors.add(throwable);
            // Records the error, then leaves the finishing to the base class.
            super.onError(throwable);
        }

        @Override
        protected void onStop() {
            stops++;
            super.onStop();
        }
    }

    private static void assertFinishedAndReleasedOnce(Op op, int runs) {
        assertEquals(QueueOperation.STATE_FINISHED, op.getState());
        assertEquals(runs, op.runs);
        assertEquals(1, op.queue.availablePermits());
    }

    @Test
    public void cancelBeforeRunSkipsProtectedRunAndReleasesOnce() {
        Op op = new Op();
        op.cancel();
        assertEquals(QueueOperation.STATE_FINISHED, op.getState());
        // Cancel alone finishes the state, but the permit comes only once the queue calls run.
        assertEquals(0, op.queue.availablePermits());
        op.run();
        // The second run must neither release again nor call protectedRun.
        op.run();
        assertFinishedAndReleasedOnce(op, 0);
        assertEquals(0, op.stops);
    }

    @Test
    public void completionDuringProtectedRunStopsOnlyAfterItAndRunsOnce() {
        Op op = new Op();
        op.completeInRun = true;
        op.run();
        // Completing inside protectedRun only marks a pending stop, and onStop has not yet run.
        assertEquals(QueueOperation.STATE_STOP_PENDING, op.stateInRun);
        assertEquals(0, op.stopsInRun);
        op.run();
        assertFinishedAndReleasedOnce(op, 1);
        assertEquals(1, op.stops);
    }

    @Test
    public void completionAfterProtectedRunStopsOnceAndLaterCallsDoNothing() {
        Op op = new Op();
        op.run();
        assertEquals(QueueOperation.STATE_RUNNING, op.getState());
        assertEquals(0, op.queue.availablePermits());
        // While running, the permit stays held until completion. The extra onCompleted and cancel
        // must not stop or release again.
        op.onCompleted("done");
        op.onCompleted();
        op.cancel();
        assertFinishedAndReleasedOnce(op, 1);
        assertEquals(1, op.stops);
    }

    @Test
    public void errorThrownInProtectedRunFinishesAndReleases() {
        Op op = new Op();
        op.failInRun = new IllegalStateException("sensor gone");
        op.run();
        assertFinishedAndReleasedOnce(op, 1);
        assertEquals(1, op.stops);
        assertEquals(op.failInRun, op.errors.get(0));
    }

    @Test
    public void timeoutCancelsOnTheMainLooperUnlessFinishedFirst() {
        Op late = new Op();
        late.setTimeout(500);
        late.run();
        Op done = new Op();
        done.setTimeout(500);
        done.run();
        done.onCompleted();

        // idleFor moves the looper clock forward. At 499 ms the timer has not fired, and one more
        // millisecond reaches the 500 ms limit.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(QueueOperation.STATE_RUNNING, late.getState());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFinishedAndReleasedOnce(late, 1);
        assertTrue(late.errors.get(0) instanceof TimeoutException);
        // done completed before its deadline, so its timer produced no error.
        assertTrue(done.errors.isEmpty());
        assertFinishedAndReleasedOnce(done, 1);
    }
}
