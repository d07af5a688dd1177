/*
 * Serializable bean for one lock record: its handle, creation time, metadata set and the
 * EntityLockModel it belongs to. Equality and hash code depend on the handle alone, so two records
 * with the same handle count as one element in a set, whatever their other fields hold.
 */
package com.vmware.activity.toolkit.lock.impl;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class EntityLockRecordModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /* Unique key */
    private String handle;
    private Calendar creationTime;
    /**
     * Starts as an empty HashSet, so getMetadata returns a usable set until setMetadata is given
     * something else.
     */
    private Set<EntityLockMetadataModel> metadata = new HashSet<EntityLockMetadataModel>();

    private EntityLockModel entityLock;

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public Calendar getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Calendar creationTime) {
        this.creationTime = creationTime;
    }

    public Set<EntityLockMetadataModel> getMetadata() {
        return this.metadata;
    }

    /**
     * Stores the caller's set reference as is, so later changes to that set show through this
     * record.
     */
    public void setMetadata(Set<EntityLockMetadataModel> metadata) {
        this.metadata = metadata;
    }

    public EntityLockModel getEntityLock() {
        return entityLock;
    }

    public void setEntityLock(EntityLockModel entityLock) {
        this.entityLock = entityLock;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the handle feeds the hash, matching equals; for example a null handle gives 31 * 1
        // + 0 = 31.
        result = (prime * result) + ((handle == null) ? 0 : handle.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EntityLockRecordModel other = (EntityLockRecordModel) obj;
        // Two records whose handles are both null are equal.
        if (handle == null) {
            if (other.handle != null)
                return false;
        } else if (!handle.equals(other.handle))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // creationTime must be set before this is called, because its time is read without a null
        // check.
        return String.format("EntityLockRecord[handle = %s, created = %s, metadata = %s]", handle, creationTime.getTime().toString(), metadata);
    }
}
