package com.vmware.activity.toolkit.simple.executor;

import com.vmware.activity.logging.Logger;
import com.vmware.activity.logging.helper.LoggerHelper;
import com.vmware.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.activity.toolkit.simple.SimpleActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Handles execution of activity hooks and resumes from the stored hook index in case a hook
 * returns a {@link Future}.
 *
 */
public class SimpleActivityHookHandler {

	private static final Logger logger = LoggerHelper.getLogger(SimpleActivityHookHandler.class);

	/**
	 * Empty by default, so every pass runs nothing and returns null.
	 */
	private List<SimpleActivityHook> activityHooks = Collections.emptyList();

	/**
	 * @param activityHooks the activityHooks to set
	 */
	public void setActivityHooks(List<SimpleActivityHook> activityHooks) {
		this.activityHooks = activityHooks;
	}

	/**
	 * Called before the activity is submitted for execution. If a hook rejects the
	 * activity, the afterActivity hooks are run and the rejection is returned.
	 *
	 * @param activity activity submitted
	 * @return the rejection, or null if the activity was accepted
	 */
	public <T> RejectedActivityExecutionException beforeSubmission(SimpleActivity<T> activity) {

		RejectedActivityExecutionException rejectedException = null;
		int i;
		for (i = 0; i < activityHooks.size(); i++) {
			SimpleActivityHook activityHook = activityHooks.get(i);
			try {
				activityHook.beforeScheduled(activity);
			} catch (RejectedActivityExecutionException e) {
				rejectedException = e;
				break;
			} catch (Exception e) {
				// A failure other than rejection is logged and does not stop later hooks.
				logger.error(e, "failed to execute beforeSubmission for hook {0}", activityHook.getClass().getSimpleName());
			}
		}
		if (rejectedException != null) {
			// Unwind from the rejecting hook back to the first, inclusive: if B rejects in A, B,
			// C, afterActivity runs on B then A, and C sees neither call.
			for (; i >= 0; i--) {
				SimpleActivityHook activityHook = activityHooks.get(i);
				try {
					// Futures returned here are ignored.
					activityHook.afterActivity(activity);
				} catch (Exception e) {
					logger.error(e, "failed to execute afterActivity for hook {0}", activityHook.getClass().getSimpleName());
				}
			}
		}
		return rejectedException;
	}

	/**
	 * Runs the setupThread hooks for the activity.
	 *
	 * @param activityRuntime activity runtime.
	 */
	public <T> void setupThread(SimpleActivityRuntime<T> activityRuntime) {
		for (SimpleActivityHook activityHook : activityHooks) {
			try {
				activityHook.setupThread(activityRuntime.getActivity());
			} catch (Exception e) {
				logger.error(e, "failed to execute setupThread for hook {0}", activityHook.getClass().getSimpleName());
			}
		}
	}

	/**
	 * Executes the logic required before the activity starts.
	 *
	 * @param activityRuntime activity runtime.
	 * @return future with the phase continuation, null if no continuation
	 */
	public <T> Future<?> beforeActivity(SimpleActivityRuntime<T> activityRuntime) throws Exception {
		return executePhaseHooks(activityRuntime);
	}

	/**
	 * Executes the logic required before the activity enters a new phase.
	 *
	 * @param activityRuntime activity runtime.
	 * @return future with the phase continuation, null if no continuation
	 */
	public <T> Future<?> beforePhase(SimpleActivityRuntime<T> activityRuntime) throws Exception {
		return executePhaseHooks(activityRuntime);
	}

	/**
	 * Executes the logic required after the activity entered a new phase.
	 *
	 * @param activityRuntime activity runtime.
	 * @return future with the activity continuation, null if no continuation
	 */
	public <T> Future<?> afterPhase(SimpleActivityRuntime<T> activityRuntime) throws Exception {
		return executePhaseHooks(activityRuntime);
	}

	/**
	 * Executes the logic required after the activity completed execution.
	 *
	 * @param activityRuntime activity runtime.
	 */
	public <T> Future<?> afterActivity(SimpleActivityRuntime<T> activityRuntime) throws Exception {
		return executePhaseHooks(activityRuntime);
	}

	private <T> Future<?> executePhaseHooks(SimpleActivityRuntime<T> activityRuntime) throws Exception {
		// execute hooks starting from the last updated index
		// each hook may return a future. If so we need to stop and store the current index
		// so we continue from that index when the future completes
		int startHookIndex = activityRuntime.getHookIndex();
		ActivityLifeCycle phaseStage = activityRuntime.getLifeCycleStep();

		// Before-hooks run first to last, while AFTER_PHASE and COMPLETED hooks run last to first,
		// so the first hook to start wraps the others.
		boolean forwardIteration = phaseStage == ActivityLifeCycle.QUEUED || phaseStage == ActivityLifeCycle.BEFORE_PHASE;

		// Starts at the stored index, which must lie within the list: a reverse pass starting at
		// index 3 of a three-hook list would throw.
		for (int i = startHookIndex; forwardIteration && i < activityHooks.size() || !forwardIteration && i >= 0; i += forwardIteration ? 1 : -1) {
			SimpleActivityHook hook = activityHooks.get(i);
			Future<?> future = null;
			switch (phaseStage) {
				case QUEUED:
					try {
						future = hook.beforeActivity(activityRuntime.getActivity());
					} catch (RejectedActivityExecutionException e) {
						// The index stays on the rejecting hook, and the rejection's cause, not
						// the rejection itself, propagates.
						activityRuntime.setHookIndex(i);
						throw (Exception) e.getCause();
					} catch (Exception e) {
						// Other failures are only logged, so the hook counts as returning no
						// future and the pass continues.
						logger.error(e, "failed to execute beforeActivity for hook {0}", hook.getClass().getSimpleName());
					}
					break;
				case BEFORE_PHASE:
					try {
						future = hook.beforePhase(activityRuntime.getActivity(), activityRuntime.getNextPhase());
					} catch (Exception e) {
						logger.error(e, "failed to execute beforePhase for hook {0}", hook.getClass().getSimpleName());
					}
					break;
				case AFTER_PHASE:
					try {
						future = hook.afterPhase(activityRuntime.getActivity(), activityRuntime.getPhase());
					} catch (Exception e) {
						logger.error(e, "failed to execute afterPhase for hook {0}", hook.getClass().getSimpleName());
					}
					break;
				case COMPLETED:
					try {
						future = hook.afterActivity(activityRuntime.getActivity());
					} catch (Exception e) {
						logger.error(e, "failed to execute afterActivity for hook {0}", hook.getClass().getSimpleName());
					}
					break;
				default:
					assert false;
			}
			// Advance the stored index before returning, so the pass resumes after this hook once
			// the future completes. For example, hook 1 of 3 returning a future stores 2 going
			// forward and 0 in reverse.
			activityRuntime.setHookIndex(i + (forwardIteration ? 1 : -1));
			if (future != null) {
				return future;
			}
		}
		return null;
	}

	public List<SimpleActivityHook> getActivityHooks() {
		return activityHooks;
	}

}
