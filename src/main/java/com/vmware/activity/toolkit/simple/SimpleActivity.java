package com.vmware.activity.toolkit.simple;

import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.vmware.activity.events.ActivityEvent;
import com.vmware.activity.events.CancelationRequestedActivityEvent;
import com.vmware.activity.futures.SerializableFuture;
import com.vmware.activity.logging.Logger;
import com.vmware.activity.logging.helper.LoggerHelper;
import com.vmware.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityPriority;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for activities built from phases. Each 'phaseX' method
 * (where X is some string) runs one step and returns the next Phase.
 * finish() leads to the Finally phase, and finishing again to the End! phase.
 */
public abstract class SimpleActivity<T> {
    /**
     * Throttling key and limit of an activity.
     */
    public static class ThrottleInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String key;
        private int maxCount;

        public ThrottleInfo(String key, int maxCount) {
            this.key = key;
            this.maxCount = maxCount;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public int getMaxCount() {
            return maxCount;
        }

        public void setMaxCount(int maxCount) {
            this.maxCount = maxCount;
        }

        /**
         * Throttling is on only with a non-empty key and a positive limit. For example, ("k", 0)
         * and ("", 5) are not throttled.
         */
        public boolean isThrottled() {
            return StringUtils.isNotEmpty(getKey()) && getMaxCount() > 0;
        }
    }
    /**
     * A special simpleActivity instance that can be used to generate Phase
     * objects with Phases.of(SimpleActivity).
     */
    public static final SimpleActivity<?> PHASES = Phases.of(SimpleActivity.class);

    /**
     * Label of the first phase, run by phaseBegin().
     */
    public static final String PHASE_BEGIN = "Begin";
    /**
     * Label of the phase entered by the first finish call.
     */
    public static final String PHASE_FINALLY = "Finally";
    /**
     * Terminal label, entered by the second finish call. afterPhase sets progress to 100 on it.
     */
    public static final String PHASE_END = "End!";

    /**
     * Reserved future name used by finish(Future).
     */
    private static final String RESULT_FUTURE = "_AF_resultFuture";
    /**
     * The part after "phase" in phase_AF_WaitForResultFuture.
     */
    public static final String PHASE_WAIT_FOR_RESULT_FUTURE = "_AF_WaitForResultFuture";
    /**
     * A future registered under this name can be cancelled through cancelDelay().
     */
    public static final String DELAY_FUTURE = "__AF-delay-future__";

    @Transient
    private final Logger logger = LoggerHelper.getLogger(this.getClass());

    @Transient
    private final Logger phaseLogger = logger;

    /**
     * Injected by Spring.
     */
    @Autowired
    private SimpleActivityPropertyAccess cache;

    /**
     * Maps registered future name to the Future object. This map is
     * cleared by setupCompletedFutures().
     */
    @Transient
    private final Map<String, Future<?>> outstandingFutures = new ConcurrentHashMap<>();

    /**
     * Maps registered future name to a wrapper of its result.
     */
    private Map<String, SerializableFuture> completedFutures = new HashMap<>();

    /**
     * The handle to this activity.
     */
    private String handle;

    /**
     * The entity for which this activity is running.
     */
    private String entityId;

    /**
     * Activity Priority.
     */
    private SimpleActivityPriority priority;

    /**
     * Throttle info, if any.
     */
    private ThrottleInfo throttleInfo;

    /**
     * Set by the first cancel request. Later requests are dropped.
     */
    private boolean isCanceled;

    /**
     * Set by setAsRestored(); reset by setupCompletedFutures().
     */
    @Transient
    private boolean isRestored;

    /**
     * Only increases through setProgress.
     */
    private int progress;

    /**
     * A flag that indicates whether SimpleActivityHook.beforeActivity
     * was called for the current activity. This should only be called
     * once.
     */
    private boolean beforeActivityHooksRun = false;

    /**
     * Keeps the state of hooks, by key.
     */
    private Map<String, Serializable> hookState = new HashMap<>();

    // ====================================================================
    // PHASE state

    /**
     * The result of the activity, set by finish(T).
     */
    private T result;

    /**
     * The error of the activity, set by finish(Throwable).
     */
    private Throwable error;

    /**
     * Becomes true at the first finish call.
     */
    private boolean inFinally = false;

    /**
     * Set to true after the finally is complete. (At this point, we can no longer call finish()).
     */
    @Transient
    private boolean isFinallyDone = false;


    // ====================================================================
    // Event-related data.

    /**
     * Stores the events received while a phase is executing.
     * They are delivered in afterPhase().
     */
     @Transient
     private final Queue<Pair<Object, ActivityEvent>> eventsReceivedInsidePhase = new LinkedList<>();

     /**
      * Set to true by beforePhase() while events should be blocked.
      */
     @Transient
     private boolean blockEvents = false;


    /**
     * Guards event delivery, hook state and the rebuild of completedFutures.
     */
    @Transient
    private final Object lock = new Object();

    @Transient
    private final Object phaseLock = new Object();

    // ====================================================================
    // Constructors

    // Leaves handle and entityId unset.
    public SimpleActivity() { }

    public SimpleActivity(URI handle, URI entityId) {
        this(handle.toString(), entityId.toString());
    }

    public SimpleActivity(String handle, String entityId) {
        this.handle = handle;
        this.entityId = entityId;
    }

    /**
     * entityId must be a valid URI, or URI.create throws IllegalArgumentException.
     */
    public SimpleActivity(URI handle, String entityId) {
        this(handle, URI.create(entityId));
    }

    /**
     * This method is used to fetch logger in simple activity.
     *
     * @return the logger of this activity
     */
    protected final Logger getLogger() {
        return phaseLogger;
    }

    /**
     * Returns the live map. Whatever is in it is moved by setupCompletedFutures.
     */
    public Map<String, Future<?>> getOutstandingFutures() {
        return outstandingFutures;
    }

    /**
     * A live view of the names whose results can be read in this phase.
     */
    protected Set<String> getCompletedFutures() {
        return completedFutures.keySet();
    }

    public URI getHandleAsUri() {
        return URI.create(getHandle());
    }

    /**
     * Throws when the no-argument constructor was used and the handle was never set.
     */
    public String getHandle() {
        if (handle == null) {
            throw new RuntimeException("handle not set in activity. Use SimpleActivity(URI handle, URI entityId) or SimpleActivity(String handle, String entityId) to set it");
        }
        return handle;
    }

    public URI getEntityIdAsUri() {
        return URI.create(getEntityId());
    }

    public String getEntityId() {
        if (entityId == null) {
            throw new RuntimeException("handle not set in activity. Use SimpleActivity(URI handle, URI entityId) or SimpleActivity(String handle, String entityId) to set it");
        }
        return entityId;
    }

    public SimpleActivityPriority getPriority() {
        return priority;
    }

    public void setPriority(SimpleActivityPriority priority) {
        this.priority = priority;
    }

    public ThrottleInfo getThrottleInfo() {
        return throttleInfo;
    }

    public void setThrottleInfo(ThrottleInfo throttleInfo) {
        this.throttleInfo = throttleInfo;
    }

    public void setHookState(String key, Serializable value) {
        // Uses the same lock as event handling, so hooks and events see hook state consistently.
        synchronized (lock) {
            hookState.put(key,value);
        }
    }

    public <S extends Serializable> S getHookState(String key) {
        synchronized (lock) {
            // Unchecked cast: a wrong S shows up as ClassCastException where the caller assigns
            // the value.
            return (S) hookState.get(key);
        }
    }

    public T getResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }

    public boolean isInFinally() {
        return inFinally;
    }

    public boolean isFinallyDone() {
        return isFinallyDone;
    }


    // ========================================================
    // Implementation of the template method phase.

    public abstract Phase phaseBegin();

    public Phase phaseFinally() {
        // By default Finally just finishes again, which leads to End!.
        return finish();
    }


    // ========================================================
    // Methods supporting finish-like operations

    public void registerFuture(String name, Future<?> future) {
        logger.trace("[registerFuture] handle={0}, entityId={1} name={2}, future={3}, completedFutures={4}",
                handle, entityId, name, future, completedFutures);
        outstandingFutures.put(name, future);
    }

    /**
     * Reads results only from completedFutures. A future registered in the current phase becomes
     * readable after setupCompletedFutures moves it. Until then it is "registered but not done".
     * An unknown name gives IllegalArgumentException. A cancelled future gives
     * CancellationException.
     */
    public <S> S getFutureResult(String name) throws ExecutionException {
        logger.trace("[getFutureResult] handle={0}, entityId={1}, name={2}, completedFutures={3}",
                handle, entityId, name, completedFutures);
        Future<?> future = completedFutures.get(name);
        if (future == null) {
            future = outstandingFutures.get(name);
            if (future == null) {
                throw new IllegalArgumentException("No future registered with name: " + name);
            } else {
                throw new IllegalStateException("Future " + name + " is registered but not done");
            }
        }
        try {
            return (S) future.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then rethrows unchecked.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public <S> S getUncheckedFutureResult(String name) { 
        try {
            return getFutureResult(name);
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }
    }

    public void setCanceled(boolean isCanceled) {
        this.isCanceled = isCanceled;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public boolean getIsRestored() {
        return isRestored;
    }

    public void setAsRestored() {
        isRestored = true;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Progress never decreases, and an event is posted only on a strict increase. For example,
        // going from 30 to 20 or to 30 does nothing.
        if (progress <= this.progress) {
            return;
        }
        this.progress = progress;
        postEvent(new ActivityProgressEvent(this, progress));
    }

    public boolean isBeforeActivityHooksRun() {
        return beforeActivityHooksRun;
    }

    public void setBeforeActivityHooksRun(boolean beforeActivityHooksRun) {
        this.beforeActivityHooksRun = beforeActivityHooksRun;
    }

    public Object getPhaseLock() {
        return phaseLock;
    }

    /**
     * The first call enters Finally, the second ends with End!, and any later call throws. For
     * example, finish() in phaseBegin leads to Finally, and finish() in phaseFinally leads to
     * End!.
     */
    private final Phase setDone() {
        if (isFinallyDone) {
            throw new IllegalStateException(
                    "The activity is already completed. Cannot call finish() after finally phase has completed.");
        } else {
            if (inFinally) {
                isFinallyDone = true;
                return new Phase(PHASE_END);
            } else {
                inFinally = true;
                // The PHASES proxy only builds the Phase; phaseFinally is not run here.
                return PHASES.phaseFinally();
            }
        }
    }

    public Phase finish() {
        return setDone();
    }

    public Phase finish(T result) {
        if (isFinallyDone) {
            throw new IllegalStateException("The activity is already completed. "
                + "Cannot invoke finish() after finally is done.");
        }
        // A call from the Finally phase replaces the result set earlier.
        this.result = result;
        return setDone();
    }

    public Phase finish(Throwable error) {
        this.error = error;
        return setDone();
    }

    public Phase finishExecutionException(ExecutionException e) {
        // Stores the cause, so the error is the task's own exception.
        return finish(e.getCause());
    }

    public Phase finishExecutionException(ExecutionException e, String logMessage,
            Object... logArguments) {
        getLogger().error(e.getCause(), logMessage, logArguments);
        return finishExecutionException(e);
    }

    // Finishes with the outcome of the given future once it is done.
    public Phase finish(Future<T> future) {
        // Registering again in the same phase replaces the earlier future. The waiting phase reads
        // it after setupCompletedFutures has moved it.
        registerFuture(RESULT_FUTURE, future);
        return PHASES.phase_AF_WaitForResultFuture();
    }

    protected Phase phase_AF_WaitForResultFuture() {
        try {
            T result = getFutureResult(RESULT_FUTURE);
            return finish(result);
        } catch (ExecutionException e) {
            // A failed future ends the activity with its cause. A cancelled future throws
            // CancellationException out of this phase.
            return finish(e.getCause());
        }
    }

    // ===================================================================
    // Event Handling

    public final void onActivityEvent(Object eventEmitter, ActivityEvent activityEvent) {
        // All delivery happens under lock, so handlers never run at the same time as each other or
        // as beforePhase and afterPhase.
        synchronized (lock) {
            logger.trace("[onActivityEvent] handle={0}, entityId={1}, eventEmitter={2}, activityEvent={3}",
                    handle, entityId, eventEmitter, activityEvent);
            if (this.blockEvents) {
                // Event processing is blocked since a phase has started and
                // not ended. Add this event to the queue.
                logger.trace("[onActivityEvent] queuing event");
                eventsReceivedInsidePhase.add(Pair.of(eventEmitter, activityEvent));
            } else {
                logger.trace("[onActivityEvent] delivering event");
                try {
                    internalOnActivityEvent(eventEmitter, activityEvent);
                } catch (Exception e) {
                    logger.error(e, "Failed to process event: {0} {1}", eventEmitter, activityEvent);
                }
            }
        }
    }

    private void internalOnActivityEvent(Object eventEmitter, ActivityEvent activityEvent) {
        assert Thread.holdsLock(lock) : "internalOnActivityEvent called without synchronizing on lock";
        logger.trace("[internalOnActivityEvent] eventEmitter={0}, activityEvent={1}", eventEmitter, activityEvent);
        // The first cancel request marks the activity canceled. With @PropagateCancelation it also
        // cancels every outstanding future with interruption. Repeated requests never reach
        // handleActivityEvent.
        if (activityEvent instanceof CancelationRequestedActivityEvent) {
            // Do not process cancel request if this activity
            // request has been canceled to avoid cancel loop.
            if (isCanceled) {
                return;
            } else {
                isCanceled = true;
            }
            if (this.getClass().isAnnotationPresent(PropagateCancelation.class)) {
                logger.trace("Propagating cancel to outstandingFutures");
                for (Future<?> future : outstandingFutures.values()) {
                    future.cancel(true);
                }
            }
        }
        handleActivityEvent(eventEmitter, activityEvent);
    }

    // Events are held back from beforePhase until afterPhase.
    public void beforePhase(Phase phase) {
        // Events are held back from here until afterPhase.
        synchronized (lock) {
            blockEvents = true;
            // For example, at progress 20 a phase with progress 50 raises progress to 50 and posts
            // an event before the phase runs.
            if (phase.getProgress() > progress) {
                setProgress(phase.getProgress());
            }
            progressListener.disable();
        }
    }

    public void afterPhase(Phase phase) {
        synchronized (lock) {
            // Cleared first, so an event raised by a handler during the drain is delivered
            // directly instead of being added to the queue being iterated. Queued events are
            // delivered in arrival order.
            blockEvents = false;
            if (!eventsReceivedInsidePhase.isEmpty()) {
                // A phase took place during which some events arrived.
                // These events were added to the queue by onActivityEvent.
                logger.trace("[unblockEvents] delivering queued events");
                for (Pair<Object, ActivityEvent> pair : eventsReceivedInsidePhase) {
                    try {
                        internalOnActivityEvent(pair.getLeft(), pair.getRight());
                    } catch (Exception e) {
                        logger.error(e, "Failed to process event: {0}", pair);
                    }
                }
                eventsReceivedInsidePhase.clear();
            }
            if (phase.getProgress() > progress) {
                progressListener.enable(progress, phase.getProgress());
            } else if (phase.getLabel().equals(PHASE_END)) {
                // Reaching End! forces progress to 100.
                setProgress(100);
            }
        }
    }

    /**
     * If this is a restored activity, only the restored flag is reset.
     * Otherwise, the outstanding futures, which must all be done, are moved
     * into completedFutures, replacing its previous content.
     */
    public void setupCompletedFutures() {
        synchronized (lock) {
            if (isRestored) {
                isRestored = false;
                return;
            }
            // A result can be read only in the phase that follows the one that registered it.
            completedFutures.clear();
            for (Map.Entry<String, Future<?>> entry : outstandingFutures.entrySet()) {
                String name = entry.getKey();
                Future<?> future = entry.getValue();
                assert future.isDone();
                // A future that is not done makes from() throw IllegalArgumentException even when
                // assertions are disabled.
                completedFutures.put(name, SerializableFuture.from(future));
            }
            outstandingFutures.clear();
        }
    }

    // ===================================================================
    // Public interface

    /// Default implementation of event handling
    public void handleActivityEvent(Object eventEmitter, ActivityEvent activityEvent) {
        logger.trace("[handleActivityEvent] handle={0}, entityId={1}, default simple activity event handler",
                handle, entityId);
    }

    public boolean isCancelable() {
        return false;
    }

    /**
     * Logs the exception and ends the activity with it. Once Finally is done, finish throws
     * IllegalStateException.
     */
    public Phase phaseException(Throwable throwable, Phase phase) {
        getLogger().error(throwable, "Known exception occurred in phase {0}", phase);
        return finish(throwable);
    }

    public void cancelDelay() {
        Future<?> delayFuture = outstandingFutures.get(DELAY_FUTURE);
        // Only a delay future that is still outstanding is cancelled. Once moved to completed,
        // this does nothing.
        if (delayFuture != null) {
            delayFuture.cancel(true);
        }
    }

    @Override
    public String toString() {
        // Works even when entityId was never set.
        String entityId = this.entityId == null ? "unset entityId" : this.entityId;
        return this.getClass().getSimpleName() + "(" + entityId + ")";
    }

    public void afterDatabaseLoad() {
    }

    ///////////////////////////////////////////////////////////////////////////
    @Transient
    private EventBus eventBus = new EventBus();

    @Transient
    private ActivityProgressListener progressListener = new ActivityProgressListener(this);

    public void addListener(Object listener) {
        // Guava registers the listener's @Subscribe methods for the events posted here.
        eventBus.register(listener);
    }

    public void removeListener(Object listener) {
        eventBus.unregister(listener);
    }

    public void postEvent(Object event) {
        eventBus.post(event);
    }

    public void trackProgress(SimpleActivity<?>... activities) {
        progressListener.track(activities);
    }
}
