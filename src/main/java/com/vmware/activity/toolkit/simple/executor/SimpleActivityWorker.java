/*
 * Runs simple activities on a worker thread. It takes each ready activity from the scheduler and
 * moves it through a life-cycle state machine: before-activity hooks, before-phase hooks, the
 * phase method, after-phase hooks, and after-activity hooks. When a step yields an unfinished
 * future, the activity is handed back to the scheduler and the thread moves on. Otherwise the
 * steps fall through one after another on the same thread. Phases are invoked by reflection using
 * their label, and the activity state is saved through the DAO before every phase except the begin
 * phase. An exception a phase method declares leads to the exception phase; any other exception
 * finishes the activity.
 */
package com.vmware.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.vmware.activity.logging.Logger;
import com.vmware.activity.logging.helper.LoggerHelper;
import com.vmware.activity.toolkit.persistence.dao.SimpleActivityDao;
import com.vmware.activity.toolkit.persistence.model.SimpleActivityModel;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.activity.toolkit.simple.SimpleActivityPropertyAccess;
import com.vmware.activity.toolkit.simple.TimeFuture;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import org.apache.commons.lang3.time.StopWatch;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Meant to own a thread: run loops until the thread is interrupted while waiting for the
 * scheduler.
 */
public class SimpleActivityWorker implements Runnable {

    private static final Logger logger = LoggerHelper.getLogger(SimpleActivityWorker.class);

    /**
     * Merges the futures a step must wait on into one listenable future that the scheduler can
     * watch.
     */
    @Autowired
    private ListenableFutureFactory listenableFutureFactory;

    @Autowired
    private SimpleActivityExecutor executor;

    @Autowired
    private SimpleActivityScheduler scheduler;

    @Autowired
    private SimpleActivityDao activityDao;

    /**
     * Supplies the phase method for each label and the exceptions each method declares, and
     * creates activity instances from captured property state.
     */
    @Autowired
    private SimpleActivityPropertyAccess activityPropertyCache;

    @Autowired
    private SimpleActivityHookHandler activityHookHandler;

    @Autowired
    private ActivityDiagnostics diagnostics;

    /**
     * Shared by every step of this worker. When false, futures are not passed to the scheduler and
     * completion is not reported, so steps run synchronously. It is true outside the redo loop in
     * run.
     */
    private boolean registerFutures = true;

    @Override
    public void run() {
        while (true) {
            SimpleActivityRuntime<?> activityRuntime;

            try {
                // Blocks until an activity is ready; an interrupt here is the only way the worker
                // stops.
                activityRuntime = scheduler.getNextActivityForExecution();
            }
            catch (InterruptedException ex) {
                // Restores the interrupt flag before leaving, so the owner of the thread can still
                // see the interrupt.
                Thread.currentThread().interrupt();
                return;
            }

            // Prepares the thread for this activity before any hook or phase runs on it.
            this.activityHookHandler.setupThread(activityRuntime);

            int redoCount = lookupActivityPhaseRedoCount(activityRuntime.getActivity());
            if (redoCount == 0) {
                // no redo, execute and forget
                try {
                    boolean runActivity = true;
                    // executeActivity returns true while the activity can advance without waiting.
                    // It returns false once the activity is parked on a future or completed, so
                    // this loop drives the activity as far as it can go on this thread.
                    while (runActivity) {
                        runActivity = executeActivity(activityRuntime);
                    }
                }
                catch (Throwable ex) {
                    // Any throwable escaping a step ends the activity with that error and
                    // completes it at once, without running the remaining after-activity hooks.
                    logger.error(ex,
                             "Failed to execute activity {0} in {1} {2} (handle={3}, entityId={4}): {5}",
                             activityRuntime.getActivity().getClass().getSimpleName(),
                             "phase",
                             activityRuntime.getNextPhase(),
                             activityRuntime.getActivity().getHandle(),
                             activityRuntime.getActivity().getEntityId(),
                             ex.getMessage());
                    activityRuntime.getActivity().finish(ex);
                    completeActivity(activityRuntime);
                }

            }
            else {
                SimpleActivityRuntime<?> activityRuntimeCopy = activityRuntime.shallowCopy();
                Map<String, Serializable> parameters = activityPropertyCache
                        .cloneState(activityRuntime.getActivity());
                Map<String, Future<?>> outstandingFutures = new HashMap<>(
                        activityRuntime.getActivity().getOutstandingFutures());
                registerFutures = false;
                for (int i = 0; i < redoCount + 1; i++) {
                    if (i >= redoCount) {
                        registerFutures = true;
                    }
                    try {
                        boolean keepExecuting = executeActivity(activityRuntime);
                        if (keepExecuting && registerFutures) {
                            scheduler.waitForFuture(activityRuntime, Futures.immediateFuture(null));
                            break;
                        }
                    }
                    catch (Throwable ex) {
                        logger.error(ex, "Failed to execute activity");
                        if (registerFutures) {
                            activityRuntime.getFuture().setException(ex);
                        }
                    }
                    activityRuntime = activityRuntimeCopy.shallowCopy();
                    cloneActivity(activityRuntime, parameters, outstandingFutures);
                    SimpleActivityModel activityModel =
                            activityDao.getSimpleActivityModel(activityRuntime.getActivity().getHandle(),
                                                               activityRuntime.getActivity().getEntityId());
                    if (activityModel != null) {
                        SimpleActivityDao.ActivitySnapshot snapshot =
                                activityDao.generateSnapshot(
                                        activityDao.getState(activityRuntime.getActivity().getHandle()),
                                        activityModel.getPhase());
                        activityRuntime.setSnapshot(snapshot);
                    }
                }
            }
        }
    }

    private <T> void cloneActivity(SimpleActivityRuntime<T> activityRuntime,
                                   Map<String, Serializable> parameters,
                                   Map<String, Future<?>> outstandingFutures) {
        SimpleActivity<T> clone = activityPropertyCache
                .createActivity((Class<? extends SimpleActivity<?>>) activityRuntime.getActivity().getClass(),
                                activityRuntime.getActivity().getHandle(),
                                activityRuntime.getActivity().getEntityId(),
                                parameters,
                                false);
        clone.getOutstandingFutures().putAll(outstandingFutures);
        activityRuntime.setActivity(clone);
    }

    private int lookupActivityPhaseRedoCount(SimpleActivity<?> activity) {
        // we don't want to redo anything
        return 0;
    }

    /**
     * A hook rejects an activity by storing a throwable under the rejected-hook key. Rethrowing it
     * here makes it escape executeActivity, and run then finishes the activity with that error.
     */
    private void checkRejectedHookError(SimpleActivityRuntime<?> activityRuntime) throws Throwable {
        SimpleActivity<?> activity = activityRuntime.getActivity();
        Throwable activityRejectedHookError = activityRuntime.getActivity().getHookState(ActivityHookParameters.HOOK_ERROR_ACTIVITY_REJECTED.toString());
        if (activityRejectedHookError != null) {
            logger.warn("Activity hook error, activity {0} is rejected when executing phase {1}: {2}",
                        activity.getClass().getSimpleName(),
                        activityRuntime.getNextPhase().getLabel(),
                        activityRejectedHookError.getMessage());
            throw activityRejectedHookError;
        }
    }


    /**
     * Each block checks the current life-cycle step, so a single call can fall through several
     * steps. It returns false when the activity is waiting on the scheduler or completed, and true
     * when run should call again.
     */
    private boolean executeActivity(SimpleActivityRuntime<?> activityRuntime) throws Throwable {
        diagnostics.activityExecuting(activityRuntime);
        checkRejectedHookError(activityRuntime);

        // BEFORE HOOKS
        // New activity
        if (activityRuntime.getLifeCycleStep() == ActivityLifeCycle.QUEUED) {
            try {
                // A non-null future means some before-activity hook work is still pending. The
                // step stays QUEUED, so a later call re-enters this block.
                Future<?> future = this.activityHookHandler.beforeActivity(activityRuntime);
                if (future != null) {
                    diagnostics.startBeforeActivityHooks(activityRuntime);
                    return registerFutures(activityRuntime, Collections.singleton(future));
                }
                activityRuntime.setLifecycleStep(ActivityLifeCycle.BEFORE_PHASE);
                activityRuntime.setHookIndex(0);
                // The hook index is reset to 0 so the before-phase hooks start from the first
                // hook.
                activityRuntime.getActivity().setBeforeActivityHooksRun(true);
            }
            catch (RejectedActivityExecutionException ex) {
                // Rejection skips every phase and falls straight into the completion block below
                // within this same call.
                activityRuntime.getActivity().finish(ex);
                activityRuntime.setLifecycleStep(ActivityLifeCycle.COMPLETED);
            }
        }

        // BEFORE PHASE HOOKS
        if (activityRuntime.getLifeCycleStep() == ActivityLifeCycle.BEFORE_PHASE) {
            // Both end markers are sent because this step is reached either from QUEUED or by
            // looping back from AFTER_PHASE.
            diagnostics.endBeforeActivityHooks(activityRuntime);
            diagnostics.endAfterPhaseHooks(activityRuntime);
            Future<?> future = this.activityHookHandler.beforePhase(activityRuntime);
            if (future != null) {
                diagnostics.startBeforePhaseHooks(activityRuntime);
                return registerFutures(activityRuntime, Collections.singleton(future));
            }
            activityRuntime.setLifecycleStep(ActivityLifeCycle.PHASE);
        }

        // PHASE
        if (activityRuntime.getLifeCycleStep() == ActivityLifeCycle.PHASE) {
            diagnostics.endBeforePhaseHooks(activityRuntime);
            // The step is set to AFTER_PHASE before any futures are registered, so resuming after
            // the wait goes to the after-phase hooks and does not rerun the phase.
            Collection<Future<?>> futures = executePhase(activityRuntime);
            activityRuntime.setLifecycleStep(ActivityLifeCycle.AFTER_PHASE);
            // After-phase hooks start from the last hook index, while before-phase hooks start
            // from 0.
            activityRuntime.setHookIndex(this.activityHookHandler.getActivityHooks().size() - 1);
            if (!futures.isEmpty()) {
                return registerFutures(activityRuntime, futures);
            }
        }

        // AFTER HOOKS
        if (activityRuntime.getLifeCycleStep() == ActivityLifeCycle.AFTER_PHASE) {
            Future<?> future = this.activityHookHandler.afterPhase(activityRuntime);
            if (future != null) {
                diagnostics.startAfterPhaseHooks(activityRuntime);
                return registerFutures(activityRuntime, Collections.singleton(future));
            }

            // An activity that is not finally done loops back to its before-phase hooks for the
            // phase executePhase chose next. The method then returns true through the final
            // return, so run calls again.
            if (activityRuntime.getActivity().isFinallyDone()) {
                activityRuntime.setHookIndex(this.activityHookHandler.getActivityHooks().size() - 1);
                activityRuntime.setLifecycleStep(ActivityLifeCycle.COMPLETED);
            }
            else {
                activityRuntime.setHookIndex(0);
                activityRuntime.setLifecycleStep(ActivityLifeCycle.BEFORE_PHASE);
            }
        }

        // END HOOKS
        if (activityRuntime.getLifeCycleStep() == ActivityLifeCycle.COMPLETED) {
            // Completion can be reached from AFTER_PHASE or from a rejection, so the after-phase
            // end marker is sent here too.
            diagnostics.endAfterPhaseHooks(activityRuntime);
            Future<?> future = this.activityHookHandler.afterActivity(activityRuntime);
            if (future != null) {
                diagnostics.startAfterActivityHooks(activityRuntime);
                return registerFutures(activityRuntime, Collections.singleton(future));
            }
            diagnostics.endAfterActivityHooks(activityRuntime);
            // Only after every after-activity hook has returned no future is the activity removed
            // and reported.
            completeActivity(activityRuntime);
            return false;
        }

        return true;
    }


    private boolean registerFutures(SimpleActivityRuntime<?> activityRuntime,Collection<Future<?>> futures) {
        // With registration off, the caller keeps running synchronously as if nothing had to be
        // waited on.
        if (!registerFutures) {
            return true;
        }
        // wait for futures
        ListenableFuture<?> listenableFuture = listenableFutureFactory.toListenableFuture(futures);
        // If everything is already done, returning true lets run continue this activity at once
        // instead of going through the scheduler.
        if (listenableFuture.isDone()) {
            return true;
        }
        // The scheduler takes the activity back and requeues it once the future finishes;
        // returning false frees this thread.
        scheduler.waitForFuture(activityRuntime, listenableFuture);
        return false;
    }

    private void completeActivity(SimpleActivityRuntime<?> activityRuntime) {
        // Skipped while registerFutures is false, so the scheduler and executor learn of
        // completion only once.
        if (!registerFutures) {
            return;
        }
        SimpleActivity<?> activity = activityRuntime.getActivity();
        this.scheduler.remove(activityRuntime);
        executor.completeActivity(activityRuntime);
        if (activity.getError() == null) {
            logger.trace("finished with result {0} ({1}) {2}",
                         activity.getClass().getSimpleName(),
                         Objects.hashCode(activity),
                         activity.getResult());
        }
        else {
            logger.trace("finished with error {0} ({1}) {2}",
                         activity.getClass().getSimpleName(),
                         Objects.hashCode(activity),
                         activity.getError());
        }
    }


    /**
     * Saves state, invokes the phase method under the activity's phase lock, and records the next
     * phase. It returns the futures the activity must wait on; an empty list means no waiting.
     */
    private Collection<Future<?>> executePhase(SimpleActivityRuntime<?> activityRuntime) {
        SimpleActivity<?> activity = activityRuntime.getActivity();
        Phase previousPhase = activityRuntime.getPhase();
        Phase phase = activityRuntime.getNextPhase();
        activity.setupCompletedFutures();
        // The begin phase is never saved; any later phase stores the activity together with the
        // previous snapshot, and the returned snapshot replaces it for the next save.
        if (!SimpleActivity.PHASES.phaseBegin().getLabel().equals(phase.getLabel())) {
            SimpleActivityDao.ActivitySnapshot snapshot = activityRuntime.getSnapshot();
            SimpleActivityDao.ActivitySnapshot newSnapshot = activityDao.save(activity,
                                                                              phase,
                                                                              snapshot);
            activityRuntime.setSnapshot(newSnapshot);
            diagnostics.setStateSize(activityRuntime);
        }
        // execute phase and wait for future if necessary
        activity.beforePhase(phase);
        // Looked up by the label of the phase about to run, so the label must match a method on
        // the activity class.
        Method phaseMethod = activityPropertyCache.getMethod((Class<? extends SimpleActivity<?>>) activity.getClass(), phase.getLabel() );
        logger.trace("before executing phase {0} {1} ({2})",
                     activity.getClass().getSimpleName(),
                     phase.getLabel(),
                     Objects.hashCode(activity));
        if (registerFutures) {
            diagnostics.endActivityIdle(activityRuntime, previousPhase, phase);
        }

        StopWatch stopWatch = diagnostics.startPhase();

        Phase nextPhase = null;
        try {
            Throwable hookError = activityRuntime.getActivity().getHookState(ActivityHookParameters.HOOK_ERROR.toString());
            if (hookError != null) {
                logger.warn("Exception from an activity hook detected for activity {0} when executing phase {1}: {2}",
                            activity.getClass().getSimpleName(),
                            phase.getLabel(),
                            hookError.getMessage());
                // A hook error is ignored while the activity is in its finally handling. Otherwise
                // it is thrown into the catches below like any error thrown by the phase.
                if (!activity.isInFinally()) {
                    throw hookError;
                }
            }

            synchronized (activity.getPhaseLock()) {
                // The phase arguments are passed as the method's parameters, and its return value
                // is the phase to run next.
                nextPhase = (Phase) phaseMethod.invoke(activity, (Object[]) phase.getArgs());
            }
        }
        catch (IllegalAccessException ex) {
            // These catches finish the activity and return no futures. They also catch a hook
            // error of that type, which then skips the declared-exception check.
            nextPhase = activity.finish(ex);
            return Collections.emptyList();
        }
        catch (IllegalArgumentException ex) {
            nextPhase = activity.finish(ex);
            return Collections.emptyList();
        }
        catch (IllegalStateException ex) {
            nextPhase = activity.finish(ex);
            return Collections.emptyList();
        }
        catch (InvocationTargetException ex) {
            Throwable t;
            // Exceptions from the phase method arrive wrapped by reflection. An
            // UncheckedExecutionException inside is unwrapped one level further, so a declared
            // exception thrown through it is still recognised.
            if (ex.getCause() instanceof UncheckedExecutionException) {
                // unwrap the cause of an UncheckedExecutionException
                t = ex.getCause().getCause();
            } else {
                t = ex.getCause();
            }

            // Undeclared exception: finish the activity, nothing more is run.
            if (!verifyDeclaredException(t, phaseMethod)) {
                logger.debug(t,
                             "Exception will not be handled by activity {0} (handle={1}, entityId={2}): {3}",
                             activity.getClass().getSimpleName(),
                             activity.getHandle(),
                             activity.getEntityId(),
                             t.getMessage());
                nextPhase = activity.finish(t);
                return Collections.emptyList();
            }

            // A declared exception is not fatal: the activity moves on to the exception phase
            // built from the throwable and the failed phase.
            nextPhase = SimpleActivity.PHASES.phaseException(t, phase);
        }
        catch (Throwable t) {
            // Same as above.
            if (!verifyDeclaredException(t, phaseMethod)) {
                logger.debug(t,
                             "Exception will not be handled by activity {0} (handle={1}, entityId={2}): {3}",
                             activity.getClass().getSimpleName(),
                             activity.getHandle(),
                             activity.getEntityId(),
                             t.getMessage());
                nextPhase = activity.finish(t);
                return Collections.emptyList();
            }
            nextPhase = SimpleActivity.PHASES.phaseException(t, phase);
        }
        finally {
            // The finally block also runs on the early returns, so phase, next phase, timing and
            // afterPhase are recorded even when the activity was finished.
            activityRuntime.setPhase(phase);
            activityRuntime.setNextPhase(nextPhase);
            diagnostics.endPhase(activity, phase, stopWatch);
            if (registerFutures) {
                diagnostics.startActivityIdle(activityRuntime);
            }
            activity.afterPhase(nextPhase);
        }

        logger.trace("after executing phase {0} {1} ({2})",
                     activity.getClass().getSimpleName(),
                     phase.getLabel(),
                     Objects.hashCode(activity));
        // For example, a next phase with a 5000 ms delay registers a 5000 ms TimeFuture. The
        // activity then waits that long before its after-phase hooks.
        if (nextPhase.getDelayInMs() > 0) {
            activity.registerFuture(SimpleActivity.DELAY_FUTURE, new TimeFuture(nextPhase.getDelayInMs()));
        }
        activityRuntime.setLifecycleStep(ActivityLifeCycle.AFTER_PHASE);
        // Everything still outstanding on the activity is returned, including the delay future and
        // any futures the phase registered.
        return activity.getOutstandingFutures().values();
    }

    /**
     *
     * @param t Exception to check
     * @param phaseMethod Phase Method
     * @return Whether this exception is declared by the Phase Method
     */
    private boolean verifyDeclaredException(Throwable t, Method phaseMethod) {
        // Matches by type hierarchy: if the method declares IOException, a FileNotFoundException
        // counts as declared, but a RuntimeException does not. A null array means nothing is
        // declared.
        Class<? extends Throwable>[] declaredExceptions = activityPropertyCache.getDeclaredExceptions(
                phaseMethod);
        if (declaredExceptions != null) {
            for (Class<? extends Throwable> declaredException : declaredExceptions) {
                if (declaredException.isAssignableFrom(t.getClass())) {
                    return true;
                }
            }
        }
        return false;
    }
}
