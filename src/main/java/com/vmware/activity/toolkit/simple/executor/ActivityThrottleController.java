package com.vmware.activity.toolkit.simple.executor;

import java.util.ArrayDeque;
import java.util.Map;

/**
 * An interface to allow control of activity throttle
 */
public interface ActivityThrottleController {

    /**
     * Waiting activities, grouped by throttle key.
     */
    Map<String, ArrayDeque<SimpleActivityRuntime<?>>> getThrottled();

    /**
     * tracks the activity and returns if it needs to be throttled
     * @param activityRuntime
     * @return true if throttled
     */
    boolean throttle(SimpleActivityRuntime<?> activityRuntime);

    /**
     * Frees one running slot for the key. Call it once for each activity that throttle let run.
     */
    void markComplete(SimpleActivityRuntime<?> activityRuntime);

    /**
     * fetches the next throttled activity to be released, doesn't remove it from the throttled queue
     * @param activityRuntime
     */
    SimpleActivityRuntime<?> fetchNext(SimpleActivityRuntime<?> activityRuntime);

    int getThrottledCount();

    void clear();

}
