/*
 * Serializable bean holding what is persisted to identify a running activity: the activity name,
 * its handle, the entity it works on and the next Phase to run. It has only getters and setters,
 * and nothing here checks the values.
 */
package com.vmware.activity.toolkit.persistence.model;

import com.vmware.activity.toolkit.simple.Phase;

import java.io.Serializable;

/**
 * The saved record of a running activity: its class name, handle, entity and the phase to run next.
 */
public class SimpleActivityModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String activity;
    private String handle;
    private String entityId;
    /**
     * Kept as an object, so the model serializes only if the Phase and its arguments do.
     */
    private Phase phase;

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Phase getPhase() {
        return phase;
    }

    public void setPhase(Phase phase) {
        this.phase = phase;
    }
}
