/*
 * Turns plain Futures into Guava ListenableFutures by wrapping them and polling for completion on
 * one background thread. On the first context refresh, onApplicationEvent creates a daemon
 * single-thread executor and runs a FutureWorker on it, and toListenableFuture registers each new
 * wrapper with that worker. The worker scans its set every 100 ms, removes wrappers whose futures
 * are done and calls markAsCompleted on them, which runs the listeners that addListener buffered.
 * Listeners added after markAsCompleted run straight away, while get, cancel and the status
 * methods delegate to the wrapped future.
 */
package com.vmware.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.FutureFallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.vmware.activity.logging.Logger;
import com.vmware.activity.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Factory for a ListenableFuture adapter.
 */
public class ListenableFutureFactory implements ApplicationListener<ContextRefreshedEvent> {
    /**
     * Wrapper class for listenable future
     *
     * @param <T> the result type of the wrapped future
     */
    private static class ListenableFutureWrapper<T> implements ListenableFuture<T> {

        private static final Logger logger = LoggerHelper.getLogger(ListenableFutureWrapper.class);

        private Future<T> future;
        /**
         * Pending listeners. markAsCompleted sets this to null, after which addListener runs new
         * listeners at once instead of storing them.
         */
        private List<Pair<Runnable, Executor>> listeners = new ArrayList<Pair<Runnable, Executor>>();
        private final Object lock = new Object();

        protected ListenableFutureWrapper(Future<T> future) {
            this.future = future;
        }

        /**
         * A cancelled future reports isDone, so the poller still fires the listeners after a
         * cancel.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return future.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }

        @Override
        public boolean isDone() {
            return future.isDone();
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            return future.get();
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return future.get(timeout, unit);
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            synchronized (lock) {
                if (listeners != null) {
                    listeners.add(Pair.of(listener, executor));
                    return;
                }
            }
            // This runs outside the lock, so listener code never executes while the lock is held.
            // A failing executor is logged and not thrown to the caller.
            try {
                executor.execute(listener);
            } catch (Exception e) {
                logger.error(e, "Failed to notify listener on future {0}, listener {1}", future, listener);
            }
        }

        /**
         * Copying and nulling the list under the lock means a concurrent addListener either lands
         * in the copy or runs directly, so each listener runs once. The poller removes a wrapper
         * from its set before calling this, so it is called once per wrapper.
         */
        protected void markAsCompleted() {
            List<Pair<Runnable, Executor>> currentListeners = new ArrayList<Pair<Runnable, Executor>>();
            synchronized (lock) {
                currentListeners.addAll(listeners);
                listeners = null;
            }
            for (Pair<Runnable, Executor> pair : currentListeners) {
                Runnable listener = pair.getLeft();
                Executor executor = pair.getRight();
                try {
                    executor.execute(listener);
                } catch (Exception e) {
                    logger.error(e, "Failed to notify listener on future {0}, listener {1}", future, listener);
                }
            }
        }
    }

    /**
     * Internal thread to process futures.
     */
    private static class FutureWorker implements Runnable {

        /**
         * Completion is seen on the next scan, so listeners fire up to about 100 ms after the
         * future finishes, plus scan time.
         */
        private static final int SLEEP_INTERVAL_MS = 100;

        private Set<ListenableFutureWrapper<?>> futures = new HashSet<ListenableFutureWrapper<?>>();
        private final Object lock = new Object();

        @Override
        public void run() {
            while (true) {
                List<ListenableFutureWrapper<?>> completedFutures = new ArrayList<ListenableFutureWrapper<?>>();
                synchronized (lock) {
                    // With nothing to poll, the thread waits until submit notifies. An interrupt
                    // restores the flag and returns normally, which ends polling without
                    // triggering the restart fallback.
                    while (futures.isEmpty()) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    // Done wrappers are collected first and removed after the loop. Removing from
                    // the HashSet while iterating it would throw ConcurrentModificationException.
                    for (ListenableFutureWrapper<?> wrapper : futures) {
                        if (!wrapper.isDone()) {
                            continue;
                        }
                        completedFutures.add(wrapper);
                    }
                    futures.removeAll(completedFutures);
                }
                // Listeners fire after the lock is released, so submit is not blocked while they
                // run.
                for (ListenableFutureWrapper<?> wrapper : completedFutures) {
                    wrapper.markAsCompleted();
                }
                try {
                    Thread.sleep(SLEEP_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        public void submit(ListenableFutureWrapper<?> wrapper) {
            synchronized (lock) {
                futures.add(wrapper);
                lock.notifyAll();
            }
        }
    }


    private static final Logger logger = LoggerHelper.getLogger(ListenableFutureFactory.class);

    private ListeningExecutorService executorService = null;

    private FutureWorker futurePoller;

    private String workerName;

    public void setWorkerName(String workerName) {
        this.workerName = workerName;
    }

    /**
     * Converts a future to a listenable future.
     *
     * @param future the future to wrap
     * @return the listenable future
     */
    public <T> ListenableFuture<T> toListenableFuture(Future<T> future) {
        if (future instanceof ListenableFuture) {
            // A future that is already listenable is returned as is and is not registered with the
            // poller.
            return (ListenableFuture<T>)future;
        }
        ListenableFutureWrapper<T> wrapper = new ListenableFutureWrapper<T>(future);
        // onApplicationEvent creates futurePoller, so calling this before the first context
        // refresh throws NullPointerException.
        futurePoller.submit(wrapper);
        return wrapper;
    }

    /**
     * Converts a collection of futures to a single listenable future.
     *
     * @param futures the collection of futures to wrap
     * @return the listenable future
     */
    @SuppressWarnings("unchecked")
    public ListenableFuture<?> toListenableFuture(Collection<Future<?>> futures) {
        // Results differ by size. An empty collection gives a completed future of null, and one
        // future gives that future's own value. Two or more give a list of values in iteration
        // order, with null for any that failed or were cancelled.
        if (futures.isEmpty()) {
            return Futures.immediateFuture(null);
        }
        if (futures.size() == 1) {
            return toListenableFuture(futures.iterator().next());
        }
        List<ListenableFuture<?>> listenableFutures = new ArrayList<ListenableFuture<?>>();
        for (Future<?> future : futures) {
            listenableFutures.add(toListenableFuture(future));
        }
        return Futures.successfulAsList(listenableFutures.toArray(new ListenableFuture[0]));
    }

    @Override
    public synchronized void onApplicationEvent(ContextRefreshedEvent event) {
        // Only the first refresh sets things up. synchronized makes the null check and the
        // creation atomic against concurrent events.
        if (executorService != null) {
            return;
        }
        // CustomizableThreadFactory appends a counter to the prefix, so a worker name "exec-"
        // yields a thread named "exec-future-worker-1". The daemon flag keeps this thread from
        // holding the JVM open.
        CustomizableThreadFactory threadFactory = new CustomizableThreadFactory(workerName + "future-worker-");
        threadFactory.setDaemon(true);
        executorService = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(threadFactory));
        setupFuturePoller();
    }

    private ListenableFuture<Void> setupFuturePoller() {
        futurePoller = new FutureWorker();
        ListenableFuture<Void> listenableFuture = executorService.submit(futurePoller, null);
        // If the worker's run throws, the fallback logs a warning and starts a new FutureWorker,
        // with an empty set, on the same executor. futurePoller then points at the new worker, so
        // later toListenableFuture calls register with it.
        Futures.withFallback(listenableFuture, new FutureFallback<Void>() {
            @Override
            public ListenableFuture<Void> create(Throwable t) throws Exception {
                logger.warn("Restarting future poller");
                return setupFuturePoller();
            }
        }, executorService);
        return listenableFuture;
    }
}
