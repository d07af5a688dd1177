/*
 * Activity hook that takes an entity lock before an activity runs and releases it afterwards.
 * beforeActivity reads the lock mode from the property cache and records the activity class and
 * the current stack trace as metadata. It then acquires the lock under the activity's handle and
 * entity id, and a busy lock surfaces as a RejectedActivityExecutionException. afterActivity
 * releases the lock only for classes carrying the EntityLock annotation. Both hooks return null.
 */
package com.vmware.activity.toolkit.lock.impl;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.annotation.EntityLock;
import com.vmware.activity.toolkit.lock.BusyEntityLockException;
import com.vmware.activity.toolkit.lock.EntityLockDao;
import com.vmware.activity.toolkit.lock.EntityLockMode;
import com.vmware.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.activity.toolkit.simple.SimpleActivityPropertyAccess;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityHookAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SimpleEntityLockActivityHook extends SimpleActivityHookAdapter {

    @Autowired
    private EntityLockDao entityLockService;

    @Autowired
    private SimpleActivityPropertyAccess activityPropertyCache;

    @Override
    public <T> Future<?> beforeActivity(SimpleActivity<T> activity) throws RejectedActivityExecutionException {
        EntityLockMode lockMode = activityPropertyCache.getEntityLockMode((Class<? extends SimpleActivity<?>>) activity.getClass());

        // Classes with no configured mode run without any lock being acquired.
        if (lockMode == null) {
            return null;
        }

        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("activityClass", activity.getClass().getName());
        // Frames are joined with newline-tab and wrapped in a leading and a trailing newline.
        metadata.put("stackTrace", String.format("\n%s\n", StringUtils.join(Thread.currentThread().getStackTrace(), "\n\t")));

        // The lock is durable unless the class is marked TransientActivity.
        boolean durable = !activity.getClass().isAnnotationPresent(TransientActivity.class);

        try {
            entityLockService.acquire(activity.getHandle(), activity.getEntityId(), lockMode, durable, metadata);
        } catch (BusyEntityLockException e) {
            // The busy condition is rethrown as the rejection type this hook declares.
            throw new RejectedActivityExecutionException(e);
        }

        return null;
    }

    @Override
    public <T> Future<?> afterActivity(SimpleActivity<T> activity) {
        if (!activity.getClass().isAnnotationPresent(EntityLock.class)) {
            return null;
        }

        entityLockService.release(activity.getHandle(), activity.getEntityId());

        return null;
    }

}
