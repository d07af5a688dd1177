/*
 * Links each newly scheduled activity to the activity set up on the scheduling thread. setupThread
 * records the running activity per thread, and beforeScheduled makes that activity track the new
 * one's progress.
 */
package com.vmware.activity.toolkit.simple;

import com.vmware.activity.toolkit.simple.executor.SimpleActivityHookAdapter;

public class ActivityProgressListenerHook extends SimpleActivityHookAdapter {
    private static final ThreadLocal<SimpleActivity<?>> parentActivity = new ThreadLocal<>();

    @Override
    public <T> void beforeScheduled(SimpleActivity<T> activity)
            throws RejectedActivityExecutionException {
        if (parentActivity.get() != null) {
            parentActivity.get().trackProgress(activity);
        }
    }

    @Override
    public <T> void setupThread(SimpleActivity<T> activity) {
        parentActivity.set(activity);
    }
}
