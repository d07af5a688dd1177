/*
 * Keeps activity records in memory in two concurrent maps keyed by handle. One map holds each
 * activity's model (class name, phase, handle and entity id), and the other holds its non-null
 * state properties. insert and save rebuild both entries from the activity's current state and
 * return a snapshot pairing the phase with a SHA-1 digest of each serialized non-null value.
 * insert, save and delete of an activity skip classes marked TransientActivity. While disabled,
 * every write and delete does nothing, but the read methods ignore the flag.
 */
package com.vmware.activity.toolkit.persistence.dao;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.persistence.model.SimpleActivityModel;
import com.vmware.activity.toolkit.persistence.model.SimpleActivityParameter;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.activity.toolkit.simple.SimpleActivityPropertyAccess;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class InMemorySimpleActivityDao implements SimpleActivityDao {

    /**
     * Maps each handle to the model last written by insert or save.
     */
    private ConcurrentMap<String, SimpleActivityModel> modelCache = new ConcurrentHashMap<String, SimpleActivityModel>();
    /**
     * Maps each handle to its last written parameters; a handle whose state had no non-null values
     * has no entry here.
     */
    private ConcurrentMap<String, List<SimpleActivityParameter>> parameterCache = new ConcurrentHashMap<String, List<SimpleActivityParameter>>();
    /**
     * Starts enabled; enable and disable flip it, and each write or delete path reads it before
     * touching the maps.
     */
    private final AtomicBoolean isEnabled = new AtomicBoolean(true); // mutable

    @Autowired
    private SimpleActivityPropertyAccess activityPropertyCache;


    /**
     * Algorithm name passed to MessageDigest for every state digest.
     */
    private static final String STATE_DIGEST_ALGORITHM = "SHA-1";


    @Override
    public List<SimpleActivityDao.Entry> findAllActivities() {
        // Each entry captures the model object present at listing time; a later save puts a new
        // model in the map and does not change entries already returned.
        List<SimpleActivityDao.Entry> entries = new ArrayList<SimpleActivityDao.Entry>(modelCache.size());

        // Iterating a ConcurrentHashMap view is weakly consistent, so concurrent inserts or
        // deletes may or may not appear, and no ConcurrentModificationException is thrown.
        for (final SimpleActivityModel model : modelCache.values()) {
            Entry activityEntry = new Entry() {

                @Override
                public String getActivityName() {
                    return model.getActivity();
                }

                @Override
                public String getHandle() {
                    return model.getHandle();
                }

                @Override
                public String getEntityId() {
                    return model.getEntityId();
                }
            };

            entries.add(activityEntry);
        }

        return entries;
    }


    @Override
    public SimpleActivityDao.ActivitySnapshot insert(SimpleActivity<?> activity) {
        if (isTransient(activity)) {
            return null;
        }

        if (!isEnabled.get()) {
            return null;
        }

        String handle = activity.getHandle();
        String entityId = activity.getEntityId();
        // A new record always starts at the phase that PHASES.phaseBegin returns.
        Phase phase = SimpleActivity.PHASES.phaseBegin();

        SimpleActivityModel activityModel = new SimpleActivityModel();
        activityModel.setActivity(activity.getClass().getName());
        activityModel.setPhase(phase);
        activityModel.setHandle(handle);
        activityModel.setEntityId(entityId);
        // put replaces any earlier model stored under the same handle.
        modelCache.put(handle, activityModel);

        // The same state map feeds both the stored parameters and the returned digests.
        Map<String, Serializable> state = activityPropertyCache.getState(activity);
        insertState(handle, state, activity.getClass().getName());

        return generateSnapshot(state, phase);
    }

    @Override
    public void delete(SimpleActivity<?> activity) {
        if (isTransient(activity)) {
            return;
        }

        if (!isEnabled.get()) {
            return;
        }

        delete(activity.getHandle());
    }

    @Override
    public void delete(SimpleActivityDao.Entry activityEntry) {
        if (!isEnabled.get()) {
            return;
        }

        delete(activityEntry.getHandle());
    }

    private void delete(String handle) {
        // Both maps are cleared for the handle; removing a handle that is absent does nothing.
        modelCache.remove(handle);
        parameterCache.remove(handle);
    }

    @Override
    public SimpleActivityDao.ActivitySnapshot generateSnapshot(Map<String, Serializable> state, Phase phase) {
        SimpleActivityDao.ActivitySnapshot snapshot = new SimpleActivityDao.ActivitySnapshot();

        // Null values are skipped, so their keys get no digest; for example, state {a=1, b=null}
        // yields a digest for a only.
        for (Map.Entry<String, Serializable> entry : state.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // generateDigest returns null if the algorithm is unavailable, and that null is then
            // stored as the key's digest.
            snapshot.putDigest(entry.getKey(), generateDigest(entry.getValue()));
        }

        snapshot.setPhase(phase);

        return snapshot;
    }

    private byte[] generateDigest(Serializable value) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(STATE_DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        try {
            // Each serialized byte goes straight into the digest without buffering, so the result
            // is the SHA-1 of the full Java serialization of the value.
            SerializationUtils.serialize(value, new OutputStream() {

                @Override
                public void write(int b) throws IOException {
                    digest.update((byte) b);
                }

            });
        } catch (ConcurrentModificationException e) {
            throw e;
        }
        return digest.digest();
    }

    @Override
    public SimpleActivityDao.ActivitySnapshot save(SimpleActivity<?> activity, Phase phase, SimpleActivityDao.ActivitySnapshot snapshot) {
        if (isTransient(activity)) {
            return null;
        }

        if (!isEnabled.get()) {
            return null;
        }

        // The snapshot must be non-null; this is checked only when assertions are enabled.
        assert snapshot != null;

        String handle = activity.getHandle();
        String entityId = activity.getEntityId();

        // save writes the model with the given phase, whereas insert always uses the begin phase.
        SimpleActivityModel activityModel = new SimpleActivityModel();
        activityModel.setActivity(activity.getClass().getName());
        activityModel.setPhase(phase);
        activityModel.setHandle(handle);
        activityModel.setEntityId(entityId);
        modelCache.put(handle, activityModel);

        Map<String, Serializable> state = activityPropertyCache.getState(activity);
        insertState(handle, state, activity.getClass().getName());

        return generateSnapshot(state, phase);
    }

    private void insertState(String handle, Map<String, Serializable> state, String activity) {
        // Old parameters are dropped first, so properties that are now null or absent do not
        // linger from an earlier write.
        parameterCache.remove(handle);
        for (Map.Entry<String, Serializable> entry : state.entrySet()) {
            String key = entry.getKey();
            Serializable value = entry.getValue();

            if (value == null) {
                continue;
            }

            SimpleActivityParameter activityParameter = new SimpleActivityParameter();
            activityParameter.setHandle(handle);
            activityParameter.setName(key);
            activityParameter.setValue(value);
            activityParameter.setActivity(activity);

            // The list is created on the first non-null value, so a state whose values are all
            // null leaves no entry.
            if (!parameterCache.containsKey(handle)) {
                parameterCache.put(handle, new ArrayList<SimpleActivityParameter>());
            }

            parameterCache.get(handle).add(activityParameter);
        }
    }

    private boolean isTransient(SimpleActivity<?> activity) {
        // Whether an activity is transient is judged from its runtime class.
        return activity.getClass().getAnnotation(TransientActivity.class) != null;
    }

    @Override
    public void disable() {
        isEnabled.set(false);
    }

    @Override
    public void enable() {
        isEnabled.set(true);
    }

    @Override
    public SimpleActivityModel getSimpleActivityModel(String handle, String entityId) {
        // The lookup uses only the handle; entityId is not consulted.
        return modelCache.get(handle);
    }

    @Override
    public Map<String, Serializable> getState(String handle) {
        // A new map is built on each call, and an unknown handle gives an empty map rather than
        // null.
        Map<String, Serializable> result = new HashMap<String, Serializable>();

        if (parameterCache.containsKey(handle)) {
            for (SimpleActivityParameter parameter : parameterCache.get(handle)) {
                result.put(parameter.getName(), parameter.getValue());
            }
        }

        return result;
    }
}
