/*
 * A Future<Void> with no task behind it: it is done once a deadline on the JVM elapsed-time clock,
 * fixed at construction, has passed, or once cancel succeeds before that. get waits by sleeping in
 * bounded steps until done, then throws CancellationException if it was cancelled.
 */
package com.vmware.activity.toolkit.simple;

import com.vmware.activity.toolkit.util.TimeHelper;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future that is done once its delay has passed, or once it is cancelled.
 */
public class TimeFuture implements Future<Void> {
    private final long endMs;
    /**
     * volatile so a cancel on one thread ends another thread's wait loop at its next check.
     */
    private volatile boolean cancelled;

    public TimeFuture(long delayInMs) {
        // The deadline is absolute, so the delay counts from construction, not from the first get.
        this.endMs = TimeHelper.jvmElapsedTimeMillis() + delayInMs;
    }

    private long remainingMs() {
        return endMs - TimeHelper.jvmElapsedTimeMillis();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Once the deadline has passed the future cannot be cancelled any more and cancel returns
        // false.
        if (isDone()) {
            return false;
        }
        cancelled = true;
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        return cancelled || remainingMs() <= 0;
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException {
        try {
            // A Long.MAX_VALUE ms limit never runs out in practice, so a TimeoutException here is
            // treated as impossible.
            return get(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Void get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        long waitMs = unit.toMillis(timeout);
        while (!isDone()) {
            if (waitMs <= 0) {
                throw new TimeoutException();
            }
            // Sleeps to the deadline or the caller's limit, whichever is sooner, and at least 1
            // ms. Example: 250 ms left, timeout 100 ms: sleep 100, waitMs falls to 0, then
            // TimeoutException.
            long sleepMs = Math.min(remainingMs(), waitMs);
            Thread.sleep(Math.max(sleepMs, 1));
            waitMs -= sleepMs;
        }
        if (cancelled) {
            throw new CancellationException();
        }
        return null;
    }
}
