package com.vmware.activity.toolkit.simple.executor;

import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.activity.toolkit.simple.SimpleActivity;

import java.util.concurrent.Future;

/*
 * Listener for {@link SimpleActivityExecutor} events like submit/phase transition/completion.
 */
public interface SimpleActivityHook {

	/**
	 * Called before activity submit.
	 *
	 * @param activity the activity about to be submitted.
	 */
	<T> void beforeScheduled(SimpleActivity<T> activity) throws RejectedActivityExecutionException;

	/**
	 * Called to set up any thread dependent information for the activity.
	 * @param activity activity about to be executed.
	 */
	<T> void setupThread(SimpleActivity<T> activity);

	/**
	 * Called before the activity begin phase is executed.
	 *
	 * @param activity the activity thats about to be executed.
	 * @return phase future or null if no phase.
	 */
	<T> Future<?> beforeActivity(SimpleActivity<T> activity) throws RejectedActivityExecutionException;

	/**
	 * Called before an activity phase is executed.
	 *
	 * @param activity the activity thats about to be executed.
	 * @param phase   the phase about to be executed.
	 * @return phase future or null if no phase.
	 */
	<T> Future<?> beforePhase(SimpleActivity<T> activity, Phase phase);

	/**
	 * Called after an activity phase was executed.
	 *
	 * @param activity the activity whose phase was executed.
	 * @param phase   the phase that was executed.
	 * @return phase future or null if no phase.
	 */
	<T> Future<?> afterPhase(SimpleActivity<T> activity, Phase phase);


	/**
	 * Called after an activity's last phase completes.
	 *
	 * @param activity the activity that completed
	 * @return phase future or null if no phase.
	 */
	<T> Future<?> afterActivity(SimpleActivity<T> activity);
}
