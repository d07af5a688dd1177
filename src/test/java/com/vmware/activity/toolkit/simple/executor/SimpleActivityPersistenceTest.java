/*
 * Tests how SimpleActivityDao and SimpleActivityPropertyAccess save simple activities. State is
 * stored while an activity runs, removed when it ends, and a stored activity can resume from its
 * recorded phase. Activity classes are also checked against rules on fields, phase methods and
 * annotations. SavedActivity goes from Begin to Wait, where it registers a gate future, and
 * finishes with its note plus the suffix passed to phaseDone. Gates are transient, so they stay
 * out of saved state, and the test must set them before the activities can end.
 */
package com.vmware.activity.toolkit.simple.executor;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNotSame;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.activity.CacheResult;
import com.vmware.activity.ExecutorTestBase;
import com.vmware.activity.TestGroups;
import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.annotation.EntityLock;
import com.vmware.activity.toolkit.lock.EntityLockMode;
import com.vmware.activity.toolkit.persistence.dao.SimpleActivityDao;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.activity.toolkit.simple.SimpleActivityPropertyAccess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.testng.annotations.Test;

@Test(groups = TestGroups.UNIT)
public class SimpleActivityPersistenceTest extends ExecutorTestBase {

    public static class SavedActivity extends SimpleActivity<String> {
        private static final SavedActivity PHASES = Phases.of(SavedActivity.class);
        /**
         * The only saved field. A null value is dropped from the stored state, as the resume test
         * shows.
         */
        private String note;
        /**
         * Transient and package-private so tests can complete it. It never enters the saved state.
         */
        transient SettableFuture<String> gate = SettableFuture.create();

        public SavedActivity() {
        }

        public SavedActivity(String note) {
            super(handle(), "entity");
            this.note = note;
        }

        @Override
        public Phase phaseBegin() {
            return PHASES.phaseWait();
        }

        public Phase phaseWait() {
            registerFuture("gate", gate);
            // The suffix argument is carried into phaseDone, which produces results such as "kept
            // ended".
            return PHASES.phaseDone(" ended");
        }

        public Phase phaseDone(String suffix) {
            return finish(note + suffix);
        }
    }

    @TransientActivity
    public static class UnsavedActivity extends SavedActivity {
        public UnsavedActivity() {
        }

        public UnsavedActivity(String note) {
            super(note);
        }
    }

    /**
     * Used as an invalid class: a saved, non-transient field declared final, which getFields
     * rejects.
     */
    public static class FinalFieldActivity extends SimpleActivity<String> {
        private final String fixed = "fixed";

        @Override
        public Phase phaseBegin() {
            return finish(fixed);
        }
    }

    /**
     * Used as an invalid class: phaseWrong is named like a phase but returns String rather than
     * Phase, so getMethods throws.
     */
    public static class WrongPhaseActivity extends SimpleActivity<String> {
        @Override
        public Phase phaseBegin() {
            return finish("wrong");
        }

        public String phaseWrong() {
            return "wrong";
        }
    }

    @CacheResult
    @EntityLock(EntityLockMode.SHARED)
    public static class AnnotatedActivity extends SimpleActivity<String> {
        @Override
        public Phase phaseBegin() {
            return finish("annotated");
        }
    }

    /**
     * Handles of every activity the DAO currently stores, used to check whether an activity is
     * present.
     */
    private List<String> savedHandles() {
        return context.getBean(SimpleActivityDao.class).findAllActivities().stream()
            .map(SimpleActivityDao.Entry::getHandle).collect(Collectors.toList());
    }

    public void stateIsSavedWhileRunningAndDeletedAtEnd() throws Exception {
        SimpleActivityDao dao = context.getBean(SimpleActivityDao.class);
        SavedActivity saved = new SavedActivity("kept");
        UnsavedActivity unsaved = new UnsavedActivity("not kept");
        ListenableFuture<String> savedResult = executor.submit(saved);
        ListenableFuture<String> unsavedResult = executor.submit(unsaved);
        // Both gated activities are inside phaseWait here, so the stored model shows the Wait
        // phase.
        waitUntil(() -> !saved.getOutstandingFutures().isEmpty() && !unsaved.getOutstandingFutures().isEmpty());
        assertTrue(savedHandles().contains(saved.getHandle()));
        assertEquals(dao.getSimpleActivityModel(saved.getHandle(), "entity").getPhase().getLabel(), "Wait");
        assertEquals(dao.getState(saved.getHandle()).get("note"), "kept");
        assertFalse(savedHandles().contains(unsaved.getHandle()));

        saved.gate.set("go");
        unsaved.gate.set("go");
        assertEquals(await(savedResult), "kept ended");
        assertEquals(await(unsavedResult), "not kept ended");
        assertFalse(savedHandles().contains(saved.getHandle()));
        // After completion the DAO has no entry left, and getState returns an empty map instead of
        // failing.
        assertTrue(dao.getState(saved.getHandle()).isEmpty());
    }

    public void resumeRunsSavedActivityFromItsPhase() throws Exception {
        SimpleActivityDao dao = context.getBean(SimpleActivityDao.class);
        SavedActivity saved = new SavedActivity("resumed");
        // insert records the activity at Begin with a digest for its note. save then moves the
        // record to phaseDone with the argument "!".
        SimpleActivityDao.ActivitySnapshot snapshot = dao.insert(saved);
        assertEquals(snapshot.getPhase().getLabel(), SimpleActivity.PHASE_BEGIN);
        assertNotNull(snapshot.getDigest("note"));
        dao.save(saved, SavedActivity.PHASES.phaseDone("!"), snapshot);

        SavedActivity emptied = new SavedActivity("emptied");
        SimpleActivityDao.ActivitySnapshot emptiedSnapshot = dao.insert(emptied);
        // Clearing the field before save shows that a null value is dropped from stored state
        // instead of being kept as null.
        emptied.note = null;
        dao.save(emptied, SavedActivity.PHASES.phaseDone("?"), emptiedSnapshot);
        assertFalse(dao.getState(emptied.getHandle()).containsKey("note"));

        List<Object> results = new ArrayList<Object>();
        // resumePersistedActivities yields a list of futures, and each is awaited so every resumed
        // run has finished before the checks.
        for (Object resumed : (List<?>) await(executor.resumePersistedActivities())) {
            results.add(await((Future<?>) resumed));
        }
        // "resumed!" shows that the resume used the stored phase and its argument rather than
        // Begin. The result list doubles as the failure message.
        assertTrue(results.contains("resumed!"), results.toString());
        assertFalse(savedHandles().contains(saved.getHandle()));
    }

    public void activityClassRules() {
        SimpleActivityPropertyAccess access = context.getBean(SimpleActivityPropertyAccess.class);
        RuntimeException finalField = expectThrows(RuntimeException.class,
            () -> access.getFields(FinalFieldActivity.class));
        assertTrue(finalField.getMessage().startsWith("Non-@Transient field cannot be final"));
        expectThrows(RuntimeException.class, () -> access.getMethods(WrongPhaseActivity.class));

        assertTrue(access.isCacheResult(AnnotatedActivity.class));
        assertFalse(access.isCacheResult(SavedActivity.class));
        assertEquals(access.getEntityLockMode(AnnotatedActivity.class), EntityLockMode.SHARED);
        assertNull(access.getEntityLockMode(SavedActivity.class));

        SavedActivity activity = new SavedActivity("state");
        Map<String, Serializable> state = access.getState(activity);
        assertEquals(state.get("note"), "state");
        // The transient gate and the handle are both kept out of the state map.
        assertFalse(state.containsKey("gate"));
        assertFalse(state.containsKey("handle"));
        Map<String, Serializable> clone = access.cloneState(activity);
        assertEquals(clone, state);
        // The two maps are equal, but cloneState copies the completedFutures entry instead of
        // sharing it.
        assertNotSame(clone.get("completedFutures"), state.get("completedFutures"));

        // Built from an empty state, the new instance has no note, so keys that are missing leave
        // fields null.
        SimpleActivity<String> created = access.createActivity(SavedActivity.class, handle(), "entity",
            new HashMap<String, Serializable>(), false);
        assertNull(((SavedActivity) created).note);
    }
}
