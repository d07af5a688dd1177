/*
 * Storage contract for activity records and their state, with two nested types. ActivitySnapshot
 * maps state property names to digest bytes and carries a phase, while Entry exposes an activity's
 * name, handle and entity id for listing. Implementations build snapshots in insert, save and
 * generateSnapshot.
 */
package com.vmware.activity.toolkit.persistence.dao;

import com.vmware.activity.toolkit.persistence.model.SimpleActivityModel;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.SimpleActivity;

import java.io.Serializable;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SimpleActivityDao {
    public List<Entry> findAllActivities();

    public ActivitySnapshot insert(SimpleActivity<?> activity);
    public void delete(SimpleActivity<?> activity);
    public void delete(Entry activityEntry);
    public ActivitySnapshot generateSnapshot(Map<String, Serializable> state, Phase phase);
    public ActivitySnapshot save(SimpleActivity<?> activity, Phase phase, ActivitySnapshot snapshot);

    public void disable();

    public void enable();

    public SimpleActivityModel getSimpleActivityModel(String handle, String entityId);

    public Map<String, Serializable> getState(String handle);


    /**
     * Has no synchronization; digests is a plain HashMap.
     */
    public static class ActivitySnapshot {
        /**
         * The reference is final, but putDigest changes the map's contents.
         */
        private final Map<String, byte[]> digests = new HashMap<String, byte[]>();
        private Phase phase;

        public Phase getPhase() {
            return phase;
        }

        public void setPhase(Phase phase) {
            this.phase = phase;
        }

        public byte[] getDigest(String key) {
            return digests.get(key);
        }

        public void putDigest(String key, byte[] digest) {
            digests.put(key, digest);
        }

        public Set<String> getDigestsKeySet() {
            // Returns the live key set, so removing a key through it also drops that key's digest.
            return digests.keySet();
        }

        /**
         * Sums digest lengths in bytes, so three SHA-1 digests give 3 * 20 = 60. A concurrent
         * change during the loop gives -1, or an AssertionError when assertions are on.
         */
        public long getSize() {
            long size = 0;
            try {
                for (Map.Entry<String, byte[]> entry : this.digests.entrySet()) {
                    size += entry.getValue().length;
                }
            } catch (ConcurrentModificationException e) {
                assert false : "ConcurrentModificationException during diagnostics: finding size of ActivitySnapshot.";

                size = -1;
            }
            return size;
        }
    }

    /**
     * Read-only view of one stored activity, as returned by findAllActivities.
     */
    public interface Entry {
        public String getActivityName();

        public String getHandle();

        public String getEntityId();
    }
}
