/*
 * Unit tests of phase building and TimeFuture, run without an executor. A call on the Phases.of
 * object yields a Phase whose label is the method name without its "phase" prefix, with the call's
 * arguments and a readable toString. finish stores the result and leads to the finally phase, then
 * the end phase, and a later finish is refused. TimeFuture is done after its delay or on cancel.
 */
package com.vmware.activity.toolkit.simple;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.vmware.activity.TestGroups;

import java.util.concurrent.CancellationException;

import org.testng.annotations.Test;

@Test(groups = TestGroups.UNIT)
public class PhasesTest {

    public static class AddActivity extends SimpleActivity<Integer> {
        private static final AddActivity PHASES = Phases.of(AddActivity.class);

        @Override
        public Phase phaseBegin() {
            return PHASES.phaseAdd(1, 2);
        }

        /**
         * Only called on PHASES in this file, to build a Phase; it never runs.
         */
        public Phase phaseAdd(Integer a, Integer b) {
            return finish(a + b);
        }
    }

    public void phasesOfGivesLabelAndArgs() {
        Phase phase = AddActivity.PHASES.phaseAdd(3, 4);
        assertEquals(phase.getLabel(), "Add");
        assertEquals(phase.getArgs(), new Integer[] { 3, 4 });
        assertEquals(phase.toString(), "phaseAdd(3, 4)");
    }

    public void finishLeadsToFinallyThenEnd() {
        AddActivity activity = new AddActivity();
        // finish leads to the finally phase, not straight to the end, so cleanup runs before
        // PHASE_END.
        assertEquals(activity.finish(7).getLabel(), SimpleActivity.PHASE_FINALLY);
        assertEquals(activity.getResult(), Integer.valueOf(7));
        assertFalse(activity.isFinallyDone());
        assertEquals(activity.phaseFinally().getLabel(), SimpleActivity.PHASE_END);
        assertTrue(activity.isFinallyDone());
        // Once the finally phase has run, another finish throws IllegalStateException.
        expectThrows(IllegalStateException.class, () -> activity.finish());
    }

    public void timeFutureIsDoneAfterItsDelay() throws Exception {
        TimeFuture future = new TimeFuture(200);
        assertFalse(future.isDone());
        // 50 ms margin past the 200 ms delay.
        Thread.sleep(250);
        assertTrue(future.isDone());
        assertEquals(future.get(), null);
        // Already done by time, so cancel returns false.
        assertFalse(future.cancel(true));
    }

    public void timeFutureCancel() {
        TimeFuture future = new TimeFuture(60000);
        assertTrue(future.cancel(true));
        assertTrue(future.isDone());
        assertTrue(future.isCancelled());
        // get throws CancellationException at once rather than waiting the 60 s.
        expectThrows(CancellationException.class, () -> future.get());
    }
}
