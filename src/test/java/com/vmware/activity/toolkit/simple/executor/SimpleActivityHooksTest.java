/*
 * Tests the simple activity executor's hooks, its entity locks and a parent activity that tracks
 * its children's progress, all through the shared executor. The hook test adds a RecordingHook to
 * the shared SimpleActivityHookHandler and restores the original list when it ends. The lock tests
 * keep an activity waiting inside its phase, detected through getOutstandingFutures, and submit
 * conflicting activities while it waits. A WaitActivity finishes when its input is set, and the
 * tests expect inputs 1 and 2 to yield 2 and 4.
 */
package com.vmware.activity.toolkit.simple.executor;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.activity.ExecutorTestBase;
import com.vmware.activity.TestGroups;
import com.vmware.activity.toolkit.annotation.EntityLock;
import com.vmware.activity.toolkit.lock.BusyEntityLockException;
import com.vmware.activity.toolkit.lock.EntityLockDao;
import com.vmware.activity.toolkit.lock.EntityLockMode;
import com.vmware.activity.toolkit.simple.ActivityProgressEvent;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.RejectedActivityExecutionException;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutorTest.AddActivity;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutorTest.WaitActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.testng.annotations.Test;

@Test(groups = TestGroups.UNIT)
public class SimpleActivityHooksTest extends ExecutorTestBase {

    /**
     * The lock mode comes from this class annotation, so the exclusive and shared variants differ
     * only there. The lock is taken on the entity id given to the constructor.
     */
    @EntityLock(EntityLockMode.EXCLUSIVE)
    public static class ExclusiveActivity extends WaitActivity {
        public ExclusiveActivity() {
        }

        public ExclusiveActivity(String entityId) {
            super(handle(), entityId);
        }
    }

    @EntityLock(EntityLockMode.SHARED)
    public static class SharedActivity extends WaitActivity {
        public SharedActivity() {
        }

        public SharedActivity(String entityId) {
            super(handle(), entityId);
        }
    }

    /** Submits its children, then follows their progress up to 80. */
    public static class ParentActivity extends SimpleActivity<String> {
        /**
         * PHASES names the phase that phaseBegin returns. The parent test expects progress 40
         * after one of the two children ends, 80 after both, and 100 at finish, so the 80 is split
         * evenly across the registered futures.
         */
        private static final ParentActivity PHASES = Phases.of(ParentActivity.class);
        @Autowired
        private SimpleActivityExecutor executor;
        /**
         * Transient, so the children are not part of the saved state. Only the varargs constructor
         * sets this array, and phaseBegin needs it non-null.
         */
        private transient WaitActivity[] children;

        public ParentActivity() {
        }

        public ParentActivity(WaitActivity... children) {
            super(handle(), "entity");
            this.children = children;
        }

        @Override
        public Phase phaseBegin() {
            for (WaitActivity child : children) {
                // Each child's future is registered under that child's handle, and the parent's
                // progress moves as those futures complete.
                registerFuture(child.getHandle(), executor.submit(child));
            }
            return PHASES.phaseDone().progress(80);
        }

        public Phase phaseDone() {
            return finish("children done");
        }
    }

    /**
     * Records every hook callback in the order it arrives. beforeScheduled rejects any activity
     * whose entity id is "reject", and beforeActivity holds activities back by returning the unset
     * gate.
     */
    private static class RecordingHook extends SimpleActivityHookAdapter {
        /**
         * Copy-on-write because callbacks can come from executor threads while the test thread
         * reads and clears the list.
         */
        private final List<String> calls = new CopyOnWriteArrayList<String>();
        private final SettableFuture<Void> gate = SettableFuture.create();

        @Override
        public <T> void beforeScheduled(SimpleActivity<T> activity) throws RejectedActivityExecutionException {
            if (activity.getEntityId().equals("reject")) {
                throw new RejectedActivityExecutionException(new IllegalStateException("rejected"));
            }
            // Added only after the rejection check, so a rejected activity records no
            // beforeScheduled entry.
            calls.add("beforeScheduled");
        }

        @Override
        public <T> Future<?> beforeActivity(SimpleActivity<T> activity) {
            calls.add("beforeActivity");
            // Returns null once the gate is done, so only activities that start before the test
            // sets the gate are held back.
            return gate.isDone() ? null : gate;
        }

        @Override
        public <T> Future<?> beforePhase(SimpleActivity<T> activity, Phase phase) {
            calls.add("before " + phase.getLabel());
            return null;
        }

        @Override
        public <T> Future<?> afterPhase(SimpleActivity<T> activity, Phase phase) {
            calls.add("after " + phase.getLabel());
            return null;
        }

        @Override
        public <T> Future<?> afterActivity(SimpleActivity<T> activity) {
            calls.add("afterActivity");
            return null;
        }
    }

    /**
     * Checks that a rejection in beforeScheduled still leads to afterActivity and to no other
     * hook. It also checks that a normal run calls the hooks in a fixed order around the Begin,
     * Add and Finally phases.
     */
    public void hooksRunAroundActivityAndPhases() throws Exception {
        SimpleActivityHookHandler handler = context.getBean(SimpleActivityHookHandler.class);
        List<SimpleActivityHook> hooks = handler.getActivityHooks();
        RecordingHook hook = new RecordingHook();
        // A copy leaves the handler's original list untouched, so the finally block can put it
        // back.
        List<SimpleActivityHook> withTestHook = new ArrayList<SimpleActivityHook>(hooks);
        withTestHook.add(hook);
        handler.setActivityHooks(withTestHook);
        try {
            Throwable error = awaitError(executor.submit(new WaitActivity(handle(), "reject")));
            assertTrue(error instanceof RejectedActivityExecutionException);
            assertEquals(hook.calls, List.of("afterActivity"));
            hook.calls.clear();

            AddActivity activity = new AddActivity(handle());
            ListenableFuture<Integer> result = executor.submit(activity);
            // The 200 ms pause gives the executor time to run phases if nothing held it. An empty
            // phase list afterwards shows that the gate from beforeActivity blocked the run.
            Thread.sleep(200);
            assertTrue(activity.phases.isEmpty());
            hook.gate.set(null);
            assertEquals(await(result), Integer.valueOf(5));
            assertEquals(hook.calls, List.of("beforeScheduled", "beforeActivity", "before Begin", "after Begin",
                "before Add", "after Add", "before Finally", "after Finally", "afterActivity"));
        } finally {
            // Restoring the original hooks keeps the recording hook and its rejection rule out of
            // other tests.
            handler.setActivityHooks(hooks);
        }
    }

    /**
     * An exclusive holder refuses a shared request on the same entity until it ends, after which a
     * new exclusive holder succeeds. Two shared holders on one entity run together but refuse an
     * exclusive request.
     */
    public void entityLocksExcludeAndShare() throws Exception {
        ExclusiveActivity holder = new ExclusiveActivity("entity-1");
        ListenableFuture<Integer> held = executor.submit(holder);
        // Outstanding futures appear once the holder is waiting inside its phase, so the lock is
        // held by then.
        waitUntil(() -> !holder.getOutstandingFutures().isEmpty());
        // The refusal arrives as the error of the returned future, not as an exception thrown by
        // submit.
        assertTrue(awaitError(executor.submit(new SharedActivity("entity-1"))) instanceof BusyEntityLockException);
        holder.input.set(1);
        await(held);
        ExclusiveActivity next = new ExclusiveActivity("entity-1");
        next.input.set(2);
        assertEquals(await(executor.submit(next)), Integer.valueOf(4));

        SharedActivity first = new SharedActivity("entity-2");
        SharedActivity second = new SharedActivity("entity-2");
        ListenableFuture<Integer> firstResult = executor.submit(first);
        ListenableFuture<Integer> secondResult = executor.submit(second);
        waitUntil(() -> !first.getOutstandingFutures().isEmpty() && !second.getOutstandingFutures().isEmpty());
        assertTrue(awaitError(executor.submit(new ExclusiveActivity("entity-2"))) instanceof BusyEntityLockException);
        first.input.set(1);
        second.input.set(2);
        assertEquals(await(firstResult), Integer.valueOf(2));
        assertEquals(await(secondResult), Integer.valueOf(4));
    }

    public void entityLockDaoRules() throws Exception {
        EntityLockDao dao = context.getBean(EntityLockDao.class);
        dao.acquire("a", "entity-3", EntityLockMode.EXCLUSIVE, true, Collections.emptyMap());
        // A second exclusive acquire by "a" succeeds because the holder is the same activity.
        dao.acquire("a", "entity-3", EntityLockMode.EXCLUSIVE, true, Collections.emptyMap());
        // A different activity is refused, and the message names the entity, the mode and the
        // holder.
        BusyEntityLockException busy = expectThrows(BusyEntityLockException.class,
            () -> dao.acquire("b", "entity-3", EntityLockMode.SHARED, true, Collections.emptyMap()));
        assertEquals(busy.getMessage(), "Entity entity-3 is locked EXCLUSIVE by activity a");
        dao.release("a", "entity-3");
        dao.acquire("b", "entity-3", EntityLockMode.SHARED, true, Collections.emptyMap());

        // While locking is disabled, an exclusive request that would conflict with b's shared lock
        // is not refused.
        dao.disable();
        try {
            dao.acquire("c", "entity-3", EntityLockMode.EXCLUSIVE, true, Collections.emptyMap());
        } finally {
            // Re-enabled in finally, so a failure here cannot leave locking off for later tests.
            dao.enable();
        }
        dao.release("b", "entity-3");
    }

    /**
     * The children wait on their inputs, so the parent's progress can be seen step by step: 0
     * while both wait, 40 after the first ends, then the events 40, 80 and 100 in that order.
     */
    public void parentFollowsChildrenProgress() throws Exception {
        WaitActivity firstChild = new WaitActivity(handle());
        WaitActivity secondChild = new WaitActivity(handle());
        ParentActivity parent = new ParentActivity(firstChild, secondChild);
        List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        // The listener is a plain object with a Guava @Subscribe method. Events go into a
        // copy-on-write list because they can arrive from executor threads.
        parent.addListener(new Object() {
            @Subscribe
            public void progressChanged(ActivityProgressEvent event) {
                progress.add(event.getProgress());
            }
        });
        ListenableFuture<String> result = executor.submit(parent);
        // Once the second child is waiting, phaseBegin has submitted both children.
        waitUntil(() -> !secondChild.getOutstandingFutures().isEmpty());
        assertEquals(parent.getProgress(), 0);
        firstChild.input.set(1);
        waitUntil(() -> parent.getProgress() == 40);
        // The parent cannot finish while one child is still waiting.
        assertFalse(result.isDone());
        secondChild.input.set(2);
        assertEquals(await(result), "children done");
        assertEquals(progress, List.of(40, 80, 100));
    }
}
