/*
 * Integration tests that run small SimpleActivity subclasses through the executor from the shared
 * Spring context. Each nested activity exercises one feature: phase order, waiting on registered
 * futures, delays, routing exceptions to phaseException, cancel propagation, events, callbacks,
 * throttling, the activity limit, enable and disable, and slow-phase warnings. Tests usually steer
 * a running activity through transient fields that the test thread sets, such as a SettableFuture
 * or latches, and wait for results with the base class timeouts.
 */
package com.vmware.activity.toolkit.simple.executor;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.activity.ExecutorTestBase;
import com.vmware.activity.LogCapture;
import com.vmware.activity.PhaseExceptions;
import com.vmware.activity.TestGroups;
import com.vmware.activity.events.ActivityEvent;
import com.vmware.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.activity.toolkit.simple.Throttle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.testng.annotations.Test;

@Test(groups = TestGroups.UNIT)
public class SimpleActivityExecutorTest extends ExecutorTestBase {

    /**
     * Adds 2 and 3 and records, in order, the phases it runs.
     */
    public static class AddActivity extends SimpleActivity<Integer> {
        private static final AddActivity PHASES = Phases.of(AddActivity.class);
        /**
         * transient keeps the list out of serialized activity state; copy-on-write because phases
         * append on executor threads while the test reads.
         */
        transient List<String> phases = new CopyOnWriteArrayList<String>();

        /**
         * Leaves handle and entity unset; submitting such an instance must throw.
         */
        public AddActivity() {
        }

        public AddActivity(String handle) {
            super(handle, "entity");
        }

        @Override
        public Phase phaseBegin() {
            phases.add("Begin");
            return PHASES.phaseAdd(2, 3);
        }

        public Phase phaseAdd(Integer a, Integer b) {
            phases.add("Add" + a + b);
            return finish(a + b);
        }
    }

    /** Adds one to its result in a finally phase that finishes with a future. */
    public static class FinallyFutureActivity extends AddActivity {
        public FinallyFutureActivity(String handle) {
            super(handle);
        }

        @Override
        public Phase phaseFinally() {
            // getResult is 5 from phaseAdd here, so the run ends with 6.
            return finish(Futures.immediateFuture(getResult() + 1));
        }
    }

    /** Waits on the future it is given, then doubles its result. */
    public static class WaitActivity extends SimpleActivity<Integer> {
        private static final WaitActivity PHASES = Phases.of(WaitActivity.class);
        /**
         * Completed by the test thread; phaseDouble cannot run until it is done.
         */
        transient SettableFuture<Integer> input = SettableFuture.create();

        public WaitActivity() {
        }

        public WaitActivity(String handle) {
            this(handle, "entity");
        }

        public WaitActivity(String handle, String entityId) {
            super(handle, entityId);
        }

        @Override
        public Phase phaseBegin() {
            // Registering under "input" holds the next phase until input completes; if input
            // fails, the activity fails with its cause.
            registerFuture("input", input);
            return PHASES.phaseDouble();
        }

        public Phase phaseDouble() {
            // Reads the completed future by its registration name; input 21 gives a result of 42.
            Integer value = getUncheckedFutureResult("input");
            return finish(Futures.immediateFuture(value * 2));
        }
    }

    public static class DelayActivity extends SimpleActivity<String> {
        private static final DelayActivity PHASES = Phases.of(DelayActivity.class);
        private long delay;

        public DelayActivity() {
        }

        public DelayActivity(long delay) {
            super(handle(), "entity");
            this.delay = delay;
        }

        @Override
        public Phase phaseBegin() {
            // delayInMs holds phaseDone back by delay ms; the wait shows up as the DELAY_FUTURE
            // outstanding future, and cancelDelay ends it early.
            return PHASES.phaseDone().delayInMs(delay);
        }

        public Phase phaseDone() {
            return finish("done");
        }
    }

    public static class FailingActivity extends SimpleActivity<String> {
        private transient RuntimeException error;

        public FailingActivity() {
        }

        public FailingActivity(RuntimeException error) {
            super(handle(), "entity");
            this.error = error;
        }

        /**
         * IllegalArgumentException is declared, so it goes to phaseException; an undeclared
         * exception fails the activity instead.
         */
        @Override
        @PhaseExceptions(IllegalArgumentException.class)
        public Phase phaseBegin() {
            throw error;
        }

        @Override
        public Phase phaseException(Throwable throwable, Phase phase) {
            // Receives the exception and the failed phase: IllegalArgumentException("bad") in
            // Begin gives "handled bad in Begin".
            return finish("handled " + throwable.getMessage() + " in " + phase.getLabel());
        }
    }

    /**
     * Cancelling this activity also cancels its outstanding futures, such as input.
     */
    @PropagateCancelation
    public static class CancelableActivity extends WaitActivity {
        public CancelableActivity() {
        }

        public CancelableActivity(String handle) {
            super(handle);
        }
    }

    public static class EventActivity extends SimpleActivity<String> {
        /**
         * inPhase tells the test that phaseBegin has started; release lets it finish, so an event
         * can be sent while the phase runs.
         */
        private transient CountDownLatch inPhase = new CountDownLatch(1);
        private transient CountDownLatch release = new CountDownLatch(1);
        private transient List<String> log = new CopyOnWriteArrayList<String>();

        public EventActivity() {
        }

        public EventActivity(String handle) {
            super(handle, "entity");
        }

        @Override
        public Phase phaseBegin() {
            inPhase.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            log.add("phase done");
            return finish("ok");
        }

        @Override
        public void handleActivityEvent(Object eventEmitter, ActivityEvent activityEvent) {
            // Gets events from sendEvent; the test expects this call only after the running phase
            // has returned.
            log.add("event " + activityEvent.getSource());
        }
    }

    /**
     * At most one activity with this throttle key runs at a time; others wait until a slot frees.
     */
    @Throttle(key = "test-throttle", max = 1)
    public static class ThrottledActivity extends WaitActivity {
        private transient volatile boolean started;

        public ThrottledActivity() {
        }

        public ThrottledActivity(String handle) {
            super(handle);
        }

        @Override
        public Phase phaseBegin() {
            // volatile so the test thread sees the flag an executor thread sets.
            started = true;
            return super.phaseBegin();
        }
    }

    public static class SlowActivity extends SimpleActivity<String> {
        private static final SlowActivity PHASES = Phases.of(SlowActivity.class);

        public SlowActivity() {
            super(handle(), "entity");
        }

        @Override
        public Phase phaseBegin() {
            return PHASES.phaseSlow();
        }

        public Phase phaseSlow() {
            try {
                // 300 ms is above the 200 ms warning threshold set in slowPhaseIsLoggedAsWarning.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return finish("slow");
        }
    }

    public void runsPhasesInOrderWithArgs() throws Exception {
        AddActivity activity = new AddActivity(handle());
        // The submitted instance is the one that runs, so its phases list is checked afterwards.
        assertEquals(await(executor.submit(activity)), Integer.valueOf(5));
        assertEquals(activity.phases, List.of("Begin", "Add23"));
        // The finally phase has run by the time the result future completes.
        assertTrue(activity.isFinallyDone());

        AddActivity high = new AddActivity(handle());
        assertEquals(await(executor.submit(high, SimpleActivityPriority.HIGH)), Integer.valueOf(5));
        assertEquals(high.getPriority(), SimpleActivityPriority.HIGH);

        // An activity without a handle is refused by submit itself, not through the future.
        expectThrows(RuntimeException.class, () -> executor.submit(new AddActivity()));
    }

    public void nextPhaseWaitsForRegisteredFuture() throws Exception {
        WaitActivity activity = new WaitActivity(handle());
        ListenableFuture<Integer> result = executor.submit(activity);
        // Leaves time for phaseBegin to run; the result must still be pending while input is
        // unset.
        Thread.sleep(200);
        assertFalse(result.isDone());
        activity.input.set(21);
        assertEquals(await(result), Integer.valueOf(42));

        WaitActivity failing = new WaitActivity(handle());
        // Failed before submission, so the activity fails with "no input" as its cause.
        failing.input.setException(new IllegalStateException("no input"));
        assertEquals(awaitError(executor.submit(failing)).getMessage(), "no input");

        assertEquals(await(executor.submit(new FinallyFutureActivity(handle()))), Integer.valueOf(6));
    }

    public void delayHoldsNextPhase() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals(await(executor.submit(new DelayActivity(300))), "done");
        // Elapsed time must cover the 300 ms delay.
        assertTrue(System.currentTimeMillis() - start >= 300);

        DelayActivity delayed = new DelayActivity(600000);
        ListenableFuture<String> result = executor.submit(delayed);
        // cancelDelay is called only after the delay future has been registered.
        waitUntil(() -> delayed.getOutstandingFutures().containsKey(SimpleActivity.DELAY_FUTURE));
        delayed.cancelDelay();
        // Ending the delay runs phaseDone at once, so the activity finishes normally instead of
        // waiting 600 s.
        assertEquals(await(result), "done");
    }

    public void declaredExceptionGoesToPhaseException() throws Exception {
        FailingActivity declared = new FailingActivity(new IllegalArgumentException("bad"));
        assertEquals(await(executor.submit(declared)), "handled bad in Begin");

        IllegalStateException undeclared = new IllegalStateException("broken");
        // The failure cause is the thrown exception object itself, not a wrapper.
        assertEquals(awaitError(executor.submit(new FailingActivity(undeclared))), undeclared);
    }

    public void cancelPropagatesToOutstandingFutures() throws Exception {
        String handle = handle();
        CancelableActivity activity = new CancelableActivity(handle);
        ListenableFuture<Integer> result = executor.submit(activity);
        // Cancel only after phaseBegin has registered input, so there is a future to propagate to.
        waitUntil(() -> !activity.getOutstandingFutures().isEmpty());
        executor.cancelActivity(handle, CancelableActivity.class, true);
        // The result is cancelled by the time cancelActivity returns; input and the finally phase
        // follow asynchronously, hence the waitUntil calls.
        assertTrue(result.isCancelled());
        waitUntil(activity.input::isCancelled);
        assertTrue(activity.isCanceled());
        waitUntil(activity::isFinallyDone);

        // An unknown handle makes cancelActivity throw ActivityNotFound.
        expectThrows(SimpleActivityExecutor.ActivityNotFound.class,
            () -> executor.cancelActivity(handle(), CancelableActivity.class, true));
    }

    public void eventIsDeliveredAfterRunningPhase() throws Exception {
        String handle = handle();
        EventActivity activity = new EventActivity(handle);
        ListenableFuture<String> result = executor.submit(activity);
        // Blocks until phaseBegin is running, so the event arrives mid-phase.
        activity.inPhase.await();
        executor.sendEvent(handle, EventActivity.class, new ActivityEvent("ping") {
            private static final long serialVersionUID = 1L;
        });
        // Not delivered yet: the phase is still blocked on release.
        assertTrue(activity.log.isEmpty());
        activity.release.countDown();
        assertEquals(await(result), "ok");
        // The event is logged after "phase done", so delivery waited for the phase to return.
        assertEquals(activity.log, List.of("phase done", "event ping"));

        // Once the activity has finished, its handle is no longer found.
        expectThrows(SimpleActivityExecutor.ActivityNotFound.class,
            () -> executor.sendEvent(handle, EventActivity.class, null));
    }

    public void callbackGetsResult() throws Exception {
        String handle = handle();
        WaitActivity activity = new WaitActivity(handle);
        executor.submit(activity);
        SettableFuture<Integer> called = SettableFuture.create();
        // Added while the activity waits on input; input 4 is doubled, so the callback gets 8.
        executor.addCallback(handle, WaitActivity.class, new FutureCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                called.set(result);
            }

            @Override
            public void onFailure(Throwable t) {
                called.setException(t);
            }
        });
        activity.input.set(4);
        assertEquals(await(called), Integer.valueOf(8));

        expectThrows(SimpleActivityExecutor.ActivityNotFound.class,
            () -> executor.addCallback(handle(), WaitActivity.class, null));
    }

    public void throttleRunsOneAtATime() throws Exception {
        ThrottledActivity first = new ThrottledActivity(handle());
        ThrottledActivity second = new ThrottledActivity(handle());
        ListenableFuture<Integer> firstResult = executor.submit(first);
        ListenableFuture<Integer> secondResult = executor.submit(second);
        waitUntil(() -> first.started);
        // 300 ms in which the second activity would start if the throttle let it.
        Thread.sleep(300);
        assertFalse(second.started);

        first.input.set(1);
        assertEquals(await(firstResult), Integer.valueOf(2));
        // The slot frees only when first finishes, so second starts then.
        waitUntil(() -> second.started);
        second.input.set(2);
        assertEquals(await(secondResult), Integer.valueOf(4));
    }

    public void submissionPastActivityLimitIsRejected() throws Exception {
        SimpleActivityScheduler scheduler = context.getBean(SimpleActivityScheduler.class);
        int limit = scheduler.getActivityLimit();
        WaitActivity running = new WaitActivity(handle());
        try {
            // With room for one running activity, the next submission fails through its future
            // with RejectedActivityExecutionException caused by ExecutorBusyException.
            scheduler.setActivityLimit(1);
            ListenableFuture<Integer> result = executor.submit(running);
            String rejectedHandle = handle();
            Throwable rejected = awaitError(executor.submit(new AddActivity(rejectedHandle)));
            assertTrue(rejected instanceof RejectedActivityExecutionException);
            assertTrue(rejected.getCause() instanceof ExecutorBusyException);
            running.input.set(1);
            assertEquals(await(result), Integer.valueOf(2));
            // With the limit restored, the rejected handle is submitted again and runs to 5.
            scheduler.setActivityLimit(limit);
            assertEquals(await(executor.submit(new AddActivity(rejectedHandle))), Integer.valueOf(5));
        } finally {
            // finally restores the limit even after a failed assertion, as later tests share the
            // context.
            scheduler.setActivityLimit(limit);
        }
    }

    public void disableRejectsAndEnableRunsAgain() throws Exception {
        // While disabled, submit still returns a future, and that future fails with
        // RejectedActivityExecutionException.
        executor.disable();
        try {
            assertTrue(awaitError(executor.submit(new AddActivity(handle())))
                instanceof RejectedActivityExecutionException);
        } finally {
            executor.enable();
        }
        // After enable, waits for persisted activities to resume before checking that a new
        // submission runs.
        await(executor.resumePersistedActivities());
        assertEquals(await(executor.submit(new AddActivity(handle()))), Integer.valueOf(5));
    }

    public void slowPhaseIsLoggedAsWarning() throws Exception {
        ActivityDiagnostics diagnostics = context.getBean(ActivityDiagnostics.class);
        LogCapture capture = LogCapture.attach(ActivityDiagnostics.class.getName());
        // A 200 ms threshold lets AddActivity pass silently and flags only SlowActivity's 300 ms
        // phase.
        diagnostics.setLogPhaseTimeWarnMs(200);
        try {
            await(executor.submit(new AddActivity(handle())));
            assertTrue(capture.events.isEmpty());
            await(executor.submit(new SlowActivity()));
        } finally {
            // Resets the threshold to 10000 ms for the shared context; the earlier value is not
            // read back.
            diagnostics.setLogPhaseTimeWarnMs(10000);
        }
        assertEquals(capture.events.size(), 1);
        // The warning names the class and the phase method, SlowActivity.phaseSlow.
        assertTrue(capture.events.get(0).getRenderedMessage().startsWith("SLOW PHASE. SlowActivity.phaseSlow took"));
    }
}
