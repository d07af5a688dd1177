/*
 * Contract for locking an entity under a handle in a given mode, with a durability flag and string
 * metadata, releasing it by the same handle and entity id, and switching the store on or off.
 */
package com.vmware.activity.toolkit.lock;

import java.util.Map;

public interface EntityLockDao {
    public void acquire(String handle, String entityId, EntityLockMode mode, boolean durable, Map<String, String> metadata)
            throws BusyEntityLockException;

    public void release(String handle, String entityId);

    public void enable();

    public void disable();
}
