/*
 * Times each stage of an activity's run with commons-lang StopWatch instances and logs a warning
 * for slow phases. Start methods start a watch and store it on the SimpleActivityRuntime, and the
 * matching end methods read it back and stop it, so each pair must be called on the same runtime.
 * Hook and queue watches are cleared after stopping, while the activity and idle watches stay on
 * the runtime. Phase watches travel through the caller instead, from startPhase to endPhase, where
 * the elapsed time is checked against the configured threshold.
 */
package com.vmware.activity.toolkit.simple.executor;

import com.vmware.activity.logging.Logger;
import com.vmware.activity.logging.helper.LoggerHelper;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.SimpleActivity;

import org.apache.commons.lang3.time.StopWatch;

public class ActivityDiagnostics {

    private static final Logger logger = LoggerHelper.getLogger(ActivityDiagnostics.class);

    /**
     * Slow-phase threshold in milliseconds, read by endPhase. Until the setter is called it is 0,
     * so any phase measured at 1 ms or more is logged as slow.
     */
    private long logPhaseTimeWarnMs;

    public void setLogPhaseTimeWarnMs(long logPhaseTimeWarnMs) {
        this.logPhaseTimeWarnMs = logPhaseTimeWarnMs;
    }

    public <T> void increaseActivitySubmitCount(SimpleActivity<T> activity) {

    }

    /**
     * Replaces whatever activity watch the runtime held, so a second call restarts timing from
     * now.
     */
    public void startActivity(SimpleActivityRuntime<?> runtime) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        runtime.setActivityStopWatch(stopWatch);
    }

    public void endActivity(SimpleActivityRuntime<?> runtime) {

        StopWatch stopWatch = runtime.getActivityStopWatch();

        // A null watch means startActivity never ran for this runtime. The error is logged and
        // nothing is thrown.
        if (stopWatch == null) {
            logger.error("Stop watch not initialized for completed activity: {0}",
                runtime.getActivity().getClass().getSimpleName());
            return;
        }

        // This stop is not guarded like the hook and queue timers. StopWatch throws
        // IllegalStateException when stopped while not running, so endActivity must run once per
        // startActivity.
        stopWatch.stop();
    }

    /**
     * Because an existing watch is kept, several start calls before the matching end measure one
     * span that begins at the first start.
     */
    public void startBeforeActivityHooks(SimpleActivityRuntime<?> runtime) {
        // create a stop watch for activity processing hooks only on first entry
        if (runtime.getBeforeActivityHooksStopWatch() == null) {
            // first time in
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();

            runtime.setBeforeActivityHooksStopWatch(stopWatch);
        }
    }

    public void endBeforeActivityHooks(SimpleActivityRuntime<?> runtime) {

        StopWatch stopWatch = runtime.getBeforeActivityHooksStopWatch();

        stopAndProcessHooksStopWatch(runtime, stopWatch, "#beforeActivityHooks");

        // Clearing the watch lets the next startBeforeActivityHooks create a fresh one instead of
        // finding the stopped watch and skipping creation.
        runtime.setBeforeActivityHooksStopWatch(null);
    }

    public void startBeforePhaseHooks(SimpleActivityRuntime<?> runtime) {
        // create a stop watch for activity processing hooks only on first entry
        if (runtime.getBeforePhaseHooksStopWatch() == null) {
            // first time in
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();

            runtime.setBeforePhaseHooksStopWatch(stopWatch);
        }
    }

    public void endBeforePhaseHooks(SimpleActivityRuntime<?> runtime) {

        StopWatch stopWatch = runtime.getBeforePhaseHooksStopWatch();

        stopAndProcessHooksStopWatch(runtime, stopWatch, "#beforePhaseHooks");

        runtime.setBeforePhaseHooksStopWatch(null);
    }

    public void startAfterPhaseHooks(SimpleActivityRuntime<?> runtime) {
        // create a stop watch for activity processing hooks only on first entry
        if (runtime.getAfterPhaseHooksStopWatch() == null) {
            // first time in
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();

            runtime.setAfterPhaseHooksStopWatch(stopWatch);
        }
    }

    public void endAfterPhaseHooks(SimpleActivityRuntime<?> runtime) {

        StopWatch stopWatch = runtime.getAfterPhaseHooksStopWatch();

        stopAndProcessHooksStopWatch(runtime, stopWatch, "#afterPhaseHooks");

        runtime.setAfterPhaseHooksStopWatch(null);
    }

    public void startAfterActivityHooks(SimpleActivityRuntime<?> runtime) {
        // create a stop watch for activity processing hooks only on first entry
        if (runtime.getAfterActivityHooksStopWatch() == null) {
            // first time in
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();

            runtime.setAfterActivityHooksStopWatch(stopWatch);
        }
    }

    public void endAfterActivityHooks(SimpleActivityRuntime<?> runtime) {
        StopWatch stopWatch = runtime.getAfterActivityHooksStopWatch();

        stopAndProcessHooksStopWatch(runtime, stopWatch, "#afterActivityHooks");

        runtime.setAfterActivityHooksStopWatch(null);
    }

    /**
     * Each call replaces the stored idle watch. endActivityIdle stops it without a guard, so, as
     * with endActivity, stopping it twice throws.
     */
    public void startActivityIdle(SimpleActivityRuntime<?> runtime) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        runtime.setActivityIdleStopWatch(stopWatch);
    }

    public void endActivityIdle(SimpleActivityRuntime<?> runtime, Phase previousPhase, Phase nextPhase) {

        StopWatch stopWatch = runtime.getActivityIdleStopWatch();

        if (stopWatch == null) {
            logger.error("Idle stop watch not initialized for completed activity: {0}",
                runtime.getActivity().getClass().getSimpleName());
            return;
        }

        stopWatch.stop();
    }

    public void activitySubmitted(SimpleActivityRuntime<?> runtime) {
        // measures the time the activity spends queued until activityExecuting is called
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        runtime.setActivityQueuedStopWatch(stopWatch);
    }

    public void activityExecuting(SimpleActivityRuntime<?> runtime) {
        StopWatch stopWatch = runtime.getActivityQueuedStopWatch();

        if (stopWatch == null) {
            return;
        }

        // The watch is cleared before it is stopped, so a repeated activityExecuting call finds
        // null and returns early.
        runtime.setActivityQueuedStopWatch(null);

        try {
            stopWatch.stop();
        } catch (IllegalStateException e) {
            // the stop watch may already be stopped
        }
    }

    /**
     * The returned watch is already running and is not stored on the runtime. The caller must keep
     * it and hand it to endPhase.
     */
    public StopWatch startPhase() {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        return stopWatch;
    }

    public void setStateSize(SimpleActivityRuntime<?> runtime) {

    }

    public void endPhase(SimpleActivity<?> activity, Phase phase, StopWatch stopWatch) {

        stopWatch.stop();

        // getTime gives the elapsed milliseconds. For example, with a 500 ms threshold a 750 ms
        // phase logs "SLOW PHASE. <activity class>.phase<label> took 750ms", while exactly 500 ms
        // does not, because the test is strictly greater.
        long duration = stopWatch.getTime();

        if (duration > logPhaseTimeWarnMs) {
            logger.warn("SLOW PHASE. {0}.{1} took {2}ms", activity.getClass().getSimpleName(),
                ("phase" + phase.getLabel()), duration);
        }

    }

    private void stopAndProcessHooksStopWatch(SimpleActivityRuntime<?> runtime, StopWatch stopWatch, String sampleName) {

        if (stopWatch == null) {
            return;
        }

        // StopWatch.stop throws IllegalStateException when the watch is not running. Catching it
        // makes ending an already stopped hook watch a no-op.
        try {
            stopWatch.stop();

        } catch (IllegalStateException e) {
            // the stop watch may already be stopped
        }

    }

}
