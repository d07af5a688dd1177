package com.vmware.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.SettableFuture;
import com.vmware.activity.toolkit.persistence.dao.SimpleActivityDao;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.SimpleActivity;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Mutable state for one run of an activity, with no locking of its own. It holds the future
 * returned to callers and the phase, step and timing data.
 */
class SimpleActivityRuntime<T> implements Comparable<SimpleActivityRuntime<T>> {

   private SettableFuture<T> future;
   private SimpleActivity<T> activity;

   // The phase the activity is executing
   private Phase phase;
   // The phase the activity is to be executed next time the activity is started
   private Phase nextPhase;

   /**
    * Starts as QUEUED. submit overwrites it with the step it was given, for example BEFORE_PHASE
    * for a resumed activity.
    */
   private ActivityLifeCycle lifeCycleStep;
   // The index of after activity hook
   private int hookIndex;

   // Snapshot of activity status
   private SimpleActivityDao.ActivitySnapshot snapshot;

   // Stop watches to track activity execution duration.

   // To measure total activity execution
   private StopWatch activityStopWatch;
   // To measure total idle duration
   private StopWatch activityIdleStopWatch;
   // To measure before activity hooks execution
   private StopWatch beforeActivityHooksStopWatch;
   // To measure before phase hooks execution
   private StopWatch beforePhaseHooksStopWatch;
   // To measure after phase hooks execution
   private StopWatch afterPhaseHooksStopWatch;
   // To measure after activity hooks execution
   private StopWatch afterActivityHooksStopWatch;
   // To measure the time an activity has been queued
   private StopWatch activityQueuedStopWatch;

   public SimpleActivityRuntime (SettableFuture<T> future, SimpleActivity<T> activity) {
      this.future = future;
      this.activity = activity;
      // Every new runtime starts at the first phase. submit then sets the actual phase, which may
      // be a later stored one for a restored activity.
      this.nextPhase = SimpleActivity.PHASES.phaseBegin();

      this.lifeCycleStep = ActivityLifeCycle.QUEUED;
   }

   /**
    * @return the future
    */
   public SettableFuture<T> getFuture() {
      return future;
   }

   /**
    * @param future the future to set
    */
   public void setFuture(SettableFuture<T> future) {
      this.future = future;
   }

   /**
    * @return the activity
    */
   public SimpleActivity<T> getActivity() {
      return activity;
   }

   /**
    * @param activity the activity to set
    */
   public void setActivity(SimpleActivity<T> activity) {
      this.activity = activity;
   }

   /**
    * @return the phase
    */
   public Phase getPhase() {
      return phase;
   }

   /**
    * @param phase the phase to set
    */
   public void setPhase(Phase phase) {
      this.phase = phase;
   }

   /**
    * @return the nextPhase
    */
   public Phase getNextPhase() {
      return nextPhase;
   }

   /**
    * @param nextPhase the nextPhase to set
    */
   public void setNextPhase(Phase nextPhase) {
      this.nextPhase = nextPhase;
   }

   /**
    * @return the lifeCycleStep
    */
   public ActivityLifeCycle getLifeCycleStep() {
      return lifeCycleStep;
   }

   /**
    * @param lifeCycleStep the lifeCycleStep to set
    */
   public void setLifecycleStep(ActivityLifeCycle lifeCycleStep) {
      this.lifeCycleStep = lifeCycleStep;
   }

   /**
    * @return the hookIndex
    */
   public int getHookIndex() {
      return hookIndex;
   }

   /**
    * @param hookIndex the hookIndex to set
    */
   public void setHookIndex(int hookIndex) {
      this.hookIndex = hookIndex;
   }

   /**
    * @return the snapshot
    */
   public SimpleActivityDao.ActivitySnapshot getSnapshot() {
      return snapshot;
   }

   /**
    * @param snapshot the snapshot to set
    */
   public void setSnapshot(SimpleActivityDao.ActivitySnapshot snapshot) {
      this.snapshot = snapshot;
   }

   /**
    * @return the activityStopWatch
    */
   public StopWatch getActivityStopWatch() {
      return activityStopWatch;
   }

   /**
    * @param stopWatch the activityStopWatch to set
    */
   public void setActivityStopWatch(StopWatch stopWatch) {
      this.activityStopWatch = stopWatch;
   }

   /**
    * @return the activityIdleStopWatch
    */
   public StopWatch getActivityIdleStopWatch() {
      return activityIdleStopWatch;
   }

   /**
    * @param stopWatch the activityIdleStopWatch to set
    */
   public void setActivityIdleStopWatch(StopWatch stopWatch) {
      this.activityIdleStopWatch = stopWatch;
   }

   /**
    * @return the beforeActivityHooksStopWatch
    */
   public StopWatch getBeforeActivityHooksStopWatch() {
      return beforeActivityHooksStopWatch;
   }

   /**
    * @param beforeActivityHooksStopWatch the beforeActivityHooksStopWatch to set
    */
   public void setBeforeActivityHooksStopWatch(
         StopWatch beforeActivityHooksStopWatch) {
      this.beforeActivityHooksStopWatch = beforeActivityHooksStopWatch;
   }

   /**
    * @return the beforePhaseHooksStopWatch
    */
   public StopWatch getBeforePhaseHooksStopWatch() {
      return beforePhaseHooksStopWatch;
   }

   /**
    * @param beforePhaseHooksStopWatch the beforePhaseHooksStopWatch to set
    */
   public void setBeforePhaseHooksStopWatch(
         StopWatch beforePhaseHooksStopWatch) {
      this.beforePhaseHooksStopWatch = beforePhaseHooksStopWatch;
   }

   /**
    * @return the afterPhaseHooksStopWatch
    */
   public StopWatch getAfterPhaseHooksStopWatch() {
      return afterPhaseHooksStopWatch;
   }

   /**
    * @param afterPhaseHooksStopWatch the afterPhaseHooksStopWatch to set
    */
   public void setAfterPhaseHooksStopWatch(StopWatch afterPhaseHooksStopWatch) {
      this.afterPhaseHooksStopWatch = afterPhaseHooksStopWatch;
   }

   /**
    * @return the afterActivityHooksStopWatch
    */
   public StopWatch getAfterActivityHooksStopWatch() {
      return afterActivityHooksStopWatch;
   }

   /**
    * @param afterActivityHooksStopWatch the afterActivityHooksStopWatch to set
    */
   public void setAfterActivityHooksStopWatch(StopWatch afterActivityHooksStopWatch) {
      this.afterActivityHooksStopWatch = afterActivityHooksStopWatch;
   }

   public StopWatch getActivityQueuedStopWatch() {
      return activityQueuedStopWatch;
   }

   public void setActivityQueuedStopWatch(StopWatch activityQueuedStopWatch) {
      this.activityQueuedStopWatch = activityQueuedStopWatch;
   }

   /**
    * The future, activity, snapshot and stopwatches are shared with the original, not copied.
    * Completing the future or stopping a watch through the copy also affects the original. Only
    * phase, step and hook index can then diverge.
    */
   public SimpleActivityRuntime<T> shallowCopy () {
      SimpleActivityRuntime<T> rt = new SimpleActivityRuntime<T>(future, activity);
      rt.setHookIndex(hookIndex);
      rt.setPhase(phase);
      rt.setNextPhase(nextPhase);
      rt.setLifecycleStep(lifeCycleStep);
      rt.setSnapshot(snapshot);
      rt.setActivityStopWatch(activityStopWatch);
      rt.setActivityIdleStopWatch(activityIdleStopWatch);
      rt.setBeforeActivityHooksStopWatch(beforeActivityHooksStopWatch);
      rt.setBeforePhaseHooksStopWatch(beforePhaseHooksStopWatch);
      rt.setAfterPhaseHooksStopWatch(afterPhaseHooksStopWatch);
      rt.setAfterActivityHooksStopWatch(afterActivityHooksStopWatch);
      rt.setActivityQueuedStopWatch(activityQueuedStopWatch);

      return rt;
   }

   @Override
   public int compareTo(SimpleActivityRuntime<T> o) {
      // The order depends on priority value alone. Two different activities with equal priority
      // compare as 0, so a sorted set would keep only one of them.
      return activity.getPriority().value().compareTo(o.getActivity().getPriority().value());
   }

   @Override
   public String toString () {
      // Shows the running phase, or the next phase when none is running yet. Example: class Foo,
      // label "begin", step QUEUED prints "Foo.phasebegin (QUEUED)".
      return activity.getClass().getSimpleName() + ".phase" + (phase != null ? phase : nextPhase).getLabel() + " (" + lifeCycleStep + ")";
   }
}
