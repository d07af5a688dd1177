/*
 * Serializable state of the lock on one entity: its id, the current mode, and one record per
 * acquisition that holds it.
 */
package com.vmware.activity.toolkit.lock.impl;

import com.vmware.activity.toolkit.lock.EntityLockMode;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The lock held on one entity: its mode and the records of its holders.
 */
public class EntityLockModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityId;
    private EntityLockMode mode;
    /**
     * getRecords returns this set itself, so callers add and remove records directly; duplicates
     * are judged by the record model's equals and hashCode.
     */
    private Set<EntityLockRecordModel> records = new HashSet<EntityLockRecordModel>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public EntityLockMode getMode() {
        return mode;
    }

    public void setMode(EntityLockMode mode) {
        this.mode = mode;
    }

    public Set<EntityLockRecordModel> getRecords() {
        return records;
    }
}
