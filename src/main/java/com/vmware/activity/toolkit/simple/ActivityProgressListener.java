/*
 * Combines the progress of tracked child activities into the progress of one parent activity.
 * track registers this listener on each child's event bus with a starting value of 0.
 * progressChanged records every value a child reports. While enabled, postProgress maps the
 * average of those values into the min..max band and raises the parent's progress. Values are
 * recorded even while the listener is disabled, but disable discards them.
 */
package com.vmware.activity.toolkit.simple;

import com.google.common.eventbus.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class ActivityProgressListener {
    private SimpleActivity<?> activity;
    private Map<SimpleActivity<?>, Integer> progress;
    private int min;
    private int max;
    private boolean enabled;

    /**
     * lock should always be the last lock acquired. 
     */
    private final Object lock = new Object();

    public ActivityProgressListener(SimpleActivity<?> activity) {
        this.activity = activity;
        progress = new HashMap<>();
        min = 0;
        max = 100;
        enabled = false;
    }

    public void enable(int min, int max) {
        synchronized (lock) {
            this.min = min;
            this.max = max;
            enabled = true;
            postProgress();
        }
    }

    public void disable() {
        synchronized (lock) {
            enabled = false;
            progress.clear();
        }
    }

    public void track(SimpleActivity<?>... activities) {
        for (SimpleActivity<?> activity : activities) {
            synchronized (lock) {
                progress.put(activity, 0);
            }
            activity.addListener(this);
        }
    }

    @Subscribe
    public void progressChanged(ActivityProgressEvent event) {
        synchronized (lock) {
            progress.put(event.getSource(), event.getProgress());
            if (!enabled) {
                return;
            }
            postProgress();
        }
    }

    private void postProgress() {
        assert Thread.holdsLock(lock);
        if (progress.isEmpty()) {
            return;
        }
        double newProgress = 0;
        for (int p : progress.values()) {
            newProgress += p;
        }
        newProgress /= progress.size();
        // Example: children at 40 and 80 average 60; with min 20 and max 70 this gives 20 + 50 *
        // 60 / 100 = 50.
        newProgress = min + (max - min) * newProgress / 100;
        // Only raises the parent's progress; setProgress would also ignore a lower value.
        if (newProgress > activity.getProgress()) {
            activity.setProgress((int) newProgress);
        }
    }
}
