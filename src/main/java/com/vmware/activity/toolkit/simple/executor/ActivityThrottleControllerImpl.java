/*
 * Caps how many activities sharing a throttle key run at once. throttle admits an activity by
 * raising that key's running count; once the count reaches the key's max, it instead appends the
 * runtime to a per-key waiting queue and returns true. markComplete lowers the count. fetchNext
 * only peeks at the head of the waiting queue for a key, so the caller resubmits it through
 * throttle, which dequeues it once admitted. Activities without throttle info, or not marked
 * throttled, pass straight through; no method synchronizes and all maps are plain HashMaps.
 */
package com.vmware.activity.toolkit.simple.executor;

import com.vmware.activity.logging.Logger;
import com.vmware.activity.logging.helper.LoggerHelper;
import com.vmware.activity.toolkit.simple.SimpleActivity;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Controller that decides the need to throttle an activity using the throttle key
 */
public class ActivityThrottleControllerImpl implements ActivityThrottleController {

    private static final Logger logger = LoggerHelper.getLogger(ActivityThrottleControllerImpl.class);

    /**
     * Holds the first max count seen for each key. A later activity with a different max leaves it
     * unchanged and only triggers the warning.
     */
    private Map<String, Integer> throttleConfigMap = new HashMap<String, Integer>();

    /**
     * Admitted but not yet completed activities per key, raised by throttle and lowered by
     * markComplete. clear leaves it untouched.
     */
    private Map<String, Integer> runningCountMap = new HashMap<String, Integer>();

    private Map<String, ArrayDeque<SimpleActivityRuntime<?>>> throttledMap = new HashMap<String, ArrayDeque<SimpleActivityRuntime<?>>>();

    /**
     * Sum of all queue lengths, adjusted on each enqueue and removal in throttle and reset by
     * clear.
     */
    private int throttledCount;

    @Override
    public void clear() {
        throttledMap.clear();
        throttledCount = 0;
    }

    @Override
    public boolean throttle(SimpleActivityRuntime<?> activityRuntime) {

        SimpleActivity<?> activity = activityRuntime.getActivity();
        if (activity == null) {
            throw new NullPointerException("activity cannot be null.");
        }

        if (!isActivityThrottled(activity)) {
            return false;
        }

        SimpleActivity.ThrottleInfo throttleInfo = activity.getThrottleInfo();
        String throttleKey = activity.getThrottleInfo().getKey();

        Integer maxActivitiesCanRun = throttleConfigMap.get(throttleKey);

        if (maxActivitiesCanRun == null) {
            maxActivitiesCanRun = throttleInfo.getMaxCount();
            throttleConfigMap.put(throttleKey, maxActivitiesCanRun);
        } else if (maxActivitiesCanRun != throttleInfo.getMaxCount()) {
            // the first max count registered for the key stays in effect
            logger.warn("Different max count used for same throttle key: {0}, current: {1} new: {2}", throttleKey,
                maxActivitiesCanRun, throttleInfo.getMaxCount());
        }

        // if there are too many concurrent activities running throttle this activity

        Integer submittedActivities = runningCountMap.get(throttleKey);

        // A key with no running count yet is admitted whatever its max. Example with max 2: the
        // first two calls find null and then 1, so both are admitted and the count becomes 1 and
        // then 2. The third call sees 2 >= 2, so it is queued and returns true.
        if (submittedActivities != null && submittedActivities >= maxActivitiesCanRun) {
            ArrayDeque<SimpleActivityRuntime<?>> throttledQueue = throttledMap.get(throttleKey);

            if (throttledQueue == null) {
                throttledQueue = new ArrayDeque<SimpleActivityRuntime<?>>();
                throttledMap.put(throttleKey, throttledQueue);
            }

            throttledQueue.add(activityRuntime);

            throttledCount++;

            return true;
        }

        ArrayDeque<SimpleActivityRuntime<?>> queueInstance = throttledMap.get(throttleKey);

        // drop the activity from the throttled queue if it was waiting there
        if (queueInstance != null) {
            // An admitted runtime that was waiting is removed (first equal entry only), so
            // fetchNext no longer returns it and the total drops with it.
            boolean removed = queueInstance.remove(activityRuntime);
            if (removed) {
                throttledCount--;
            }
        }

        runningCountMap.put(throttleKey, submittedActivities == null ? 1 : submittedActivities + 1);

        return false;
    }

    @Override
    public void markComplete(SimpleActivityRuntime<?> activityRuntime) {

        SimpleActivity.ThrottleInfo throttleInfo = activityRuntime.getActivity().getThrottleInfo();

        if (throttleInfo == null || !throttleInfo.isThrottled()) {
            return;
        }

        String key = throttleInfo.getKey();

        // Unboxing throws NullPointerException if the key never admitted an activity, so
        // markComplete must follow an admitting throttle call. The assert below is checked only
        // when assertions are enabled.
        int count = runningCountMap.get(key);

        assert (count > 0);

        runningCountMap.put(key, count - 1);
    }

    @Override
    public SimpleActivityRuntime<?> fetchNext(SimpleActivityRuntime<?> activityRuntime) {

        SimpleActivity.ThrottleInfo throttleInfo = activityRuntime.getActivity().getThrottleInfo();

        if (throttleInfo == null || !throttleInfo.isThrottled()) {
            return null;
        }

        String throttleKey = throttleInfo.getKey();
        assert (StringUtils.isNotEmpty(throttleKey));

        ArrayDeque<SimpleActivityRuntime<?>> queueInstance = throttledMap.get(throttleKey);

        if (queueInstance != null) {
            // Peek leaves the head queued. Passing it back to throttle is what removes it, once
            // its key has room.
            SimpleActivityRuntime<?> instance = queueInstance.peek();

            if (instance != null) {
                SimpleActivity.ThrottleInfo info = instance.getActivity().getThrottleInfo();
                if (info != null && info.isThrottled()) {
                    return instance;
                }
            }
        }

        return null;
    }

    private boolean isActivityThrottled(SimpleActivity<?> activity) {
        SimpleActivity.ThrottleInfo throttleInfo = activity.getThrottleInfo();

        return throttleInfo != null && throttleInfo.isThrottled();
    }

    @Override
    public Map<String, ArrayDeque<SimpleActivityRuntime<?>>> getThrottled() {
        // The map view is read-only, but the deques inside are the live queues that throttle keeps
        // changing.
        return Collections.unmodifiableMap(throttledMap);
    }

    @Override
    public int getThrottledCount() {
        return throttledCount;
    }
}
