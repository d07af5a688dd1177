/*
 * A no-op base for SimpleActivityHook, so subclasses override only the callbacks they need.
 * beforeScheduled and setupThread do nothing and never reject, and each Future-returning callback
 * returns null.
 */
package com.vmware.activity.toolkit.simple.executor;

import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.activity.toolkit.simple.SimpleActivity;

import java.util.concurrent.Future;

/**
 * Empty implementation of {@link SimpleActivityHook}.
 */
public abstract class SimpleActivityHookAdapter implements SimpleActivityHook {

	@Override
	public <T> void beforeScheduled(SimpleActivity<T> activity) throws RejectedActivityExecutionException {
		// ignore
	}

	@Override
	public <T> void setupThread(SimpleActivity<T> activity) {
		//ignore
	}

	@Override
	public <T> Future<?> beforeActivity(SimpleActivity<T> activity) throws RejectedActivityExecutionException {
		// A null future lets executePhaseHooks advance the stored hook index and run the next hook
		// straight away instead of pausing for a continuation.
		return null;
	}

	@Override
	public <T> Future<?> beforePhase(SimpleActivity<T> activity, Phase phase) {
		return null;
	}

	@Override
	public <T> Future<?> afterPhase(SimpleActivity<T> activity, Phase phase) {
		return null;
	}

	@Override
	public <T> Future<?> afterActivity(SimpleActivity<T> activity) {
		return null;
	}
}
