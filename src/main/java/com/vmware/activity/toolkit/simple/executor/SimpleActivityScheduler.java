/*
 * Tracks activity runtimes in four collections guarded by one lock: queued for new work, started
 * for work resumed after a wait, waiting for work blocked on a future, and executing. queue admits
 * a runtime after a capacity check and a throttle check. Worker threads take runtimes from
 * getNextActivityForExecution, which moves them into executing. waitForFuture parks an executing
 * runtime in waiting until its future completes, then moves it to started. remove ends an
 * executing runtime and lets the throttler release a held one into the queue.
 */
package com.vmware.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.vmware.activity.logging.Logger;
import com.vmware.activity.logging.helper.LoggerHelper;
import com.vmware.activity.toolkit.simple.RejectedActivityExecutionException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class SimpleActivityScheduler {

   private static final Logger logger = LoggerHelper.getLogger(SimpleActivityScheduler.class);

   @Autowired
   private ListenableFutureFactory listenableFutureFactory;

   @Autowired
   private ActivityThrottleController throttler;

   /**
    * Stays 0 until set, and with 0 the admission check rejects every queue call, even with nothing
    * in flight.
    */
   private int activityLimit;

   private List<SimpleActivityRuntime<?>> queued = new ArrayList<SimpleActivityRuntime<?>>();
   private List<SimpleActivityRuntime<?>> started = new ArrayList<SimpleActivityRuntime<?>>();
   private Set<SimpleActivityRuntime<?>> waiting = new HashSet<SimpleActivityRuntime<?>>();
   private Set<SimpleActivityRuntime<?>> executing = new HashSet<SimpleActivityRuntime<?>>();

   private boolean suspended = false;
   /**
    * Guards all four collections and the suspended flag, and is the monitor that idle workers wait
    * on.
    */
   private final Object lock = new Object();

   public void setThrottler(ActivityThrottleController throttler) {
      this.throttler = throttler;
   }

   public void setActivityLimit(int activityLimit) {
      this.activityLimit = activityLimit;
   }

   public int getActivityLimit () {
      return activityLimit;
   }

   /**
    * Newly queued activities are appended to the end of the queue unless throttled
    */
   protected <T> void queue (SimpleActivityRuntime<T> activityRuntime) throws RejectedActivityExecutionException {
      synchronized (lock) {
         // Counts every tracked runtime plus the throttled ones. With limit 10, 4 queued, 3
         // executing and 2 throttled the total is 9, so the runtime is admitted; the next call
         // sees 10 and is rejected.
         if (queued.size() + started.size() + waiting.size() + executing.size() + throttler.getThrottledCount() >= activityLimit) {
            logger.error("Too many activities: queued={0}, started={1}, waiting={2}, executing={3}, throttled={4}, limit={5}", //$NON-NLS-1$
                  queued.size(), started.size(), waiting.size(), executing.size(), throttler.getThrottledCount(), activityLimit);
            throw new RejectedActivityExecutionException(new ExecutorBusyException());
         }

         // A runtime the throttler holds is not queued here; it can only come back through
         // fetchNext in remove.
         if (!throttler.throttle(activityRuntime)) {
            queued.add(activityRuntime);
            lock.notifyAll();
         }
      }
   }

   protected <T> SimpleActivityRuntime<T> getNextActivityForExecution () throws InterruptedException {
      synchronized (lock) {
         // Loops so that a spurious wakeup, or a wakeup while suspended, goes back to waiting.
         while ((queued.isEmpty() && started.isEmpty()) || suspended) {
            lock.wait();
         }

         SimpleActivityRuntime<T> activityRuntime;
         // Resubmitted activity has the highest priority
         if (!started.isEmpty()) {
            // Resumed runtimes are served before new ones, and each list is served in insertion
            // order.
            activityRuntime = (SimpleActivityRuntime<T>) started.remove(0);
         } else {
            assert !queued.isEmpty();
            activityRuntime = (SimpleActivityRuntime<T>) queued.remove(0);
         }

         // Keeps the runtime in the limit count while it runs, so waitForFuture and remove can
         // find it.
         executing.add(activityRuntime);
         return activityRuntime;
      }
   }

   private void resubmitActivity (SimpleActivityRuntime<?> activityRuntime) {
      synchronized (lock) {
         // Moves nothing if the runtime is no longer waiting, for example after clear.
         if (waiting.remove(activityRuntime)) {
            started.add(activityRuntime);
            lock.notifyAll();
         }
      }
   }

   protected void waitForFuture (final SimpleActivityRuntime<?> activityRuntime, ListenableFuture<?> listenableFuture) {
      synchronized (lock) {
         // Must happen before addListener: if the future is already done, the listener runs at
         // once and only resubmits a runtime it finds in waiting.
         executing.remove(activityRuntime);
         waiting.add(activityRuntime);
      }

      // Resubmit the activity once the future completes
      listenableFuture.addListener(new Runnable () {
         @Override
         public void run() {
             resubmitActivity(activityRuntime);
         }
      }, MoreExecutors.newDirectExecutorService());
   }

   protected void remove (SimpleActivityRuntime<?> activityRuntime) {
      synchronized (lock) {
         executing.remove(activityRuntime);

         // Marks completion before fetchNext so the finished runtime no longer counts against the
         // throttler.
         throttler.markComplete(activityRuntime);
         SimpleActivityRuntime<?> nextrt = throttler.fetchNext(activityRuntime);
         // The released runtime goes through the throttle check again and may stay held.
         if (nextrt != null && !throttler.throttle(nextrt)) {
            queued.add(nextrt);
            lock.notifyAll();
         }
      }
   }


   public void clear () {
      synchronized (lock) {
         throttler.clear();

         queued.clear();
         started.clear();
         waiting.clear();
         executing.clear();
      }
   }

   /**
    * Only stops workers from taking runtimes; queue still admits them, and running activities
    * continue.
    */
   public void suspend () {
      synchronized (lock) {
         suspended = true;
      }
   }

   public void resume() {
      synchronized (lock) {
         suspended = false;
         lock.notifyAll();
      }
   }
}
