/*
 * Tracks entity locks in a map from entity id to lock model, kept only in this process's memory.
 * acquire and release are synchronized on the DAO, so the conflict check and the change of records
 * happen as one step. acquire throws BusyEntityLockException when another handle holds an
 * incompatible lock. While the flag is off, set by disable and cleared by enable, both calls
 * return without doing anything.
 */
package com.vmware.activity.toolkit.lock.impl;

import com.vmware.activity.toolkit.lock.BusyEntityLockException;
import com.vmware.activity.toolkit.lock.EntityLockDao;
import com.vmware.activity.toolkit.lock.EntityLockMode;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps entity locks in memory: SHARED locks on an entity coexist, an EXCLUSIVE lock excludes the other holders.
 */
public class InMemoryEntityLockDao implements EntityLockDao {

    private ConcurrentMap<String, EntityLockModel> lockCache = new ConcurrentHashMap<String, EntityLockModel>();
    /**
     * Read at the start of acquire and release; being atomic, enable and disable need no lock on
     * the DAO.
     */
    private final AtomicBoolean isEnabled = new AtomicBoolean(true); // mutable

    @Override
    public synchronized void acquire(String handle, String entityId, EntityLockMode mode, boolean durable,
            Map<String, String> metadata) throws BusyEntityLockException {
        if (!isEnabled.get()) {
            return;
        }

        // A missing entry is created with the requested mode; it has no records yet, so the
        // conflict loop below cannot throw for it.
        EntityLockModel entityLock = lockCache.get(entityId);
        if (entityLock == null) {
            entityLock = new EntityLockModel();
            entityLock.setEntityId(entityId);
            entityLock.setMode(mode);
            lockCache.put(entityId, entityLock);
        }

        // A conflict is a record of a different handle when either the request or the held mode is
        // EXCLUSIVE; the same handle never conflicts. Example: A holds SHARED; B asks SHARED and
        // passes; B then asks EXCLUSIVE and fails, naming A.
        for (EntityLockRecordModel record : entityLock.getRecords()) {
            if (!record.getHandle().equals(handle)
                    && (mode == EntityLockMode.EXCLUSIVE || entityLock.getMode() == EntityLockMode.EXCLUSIVE)) {
                throw new BusyEntityLockException(String.format("Entity %s is locked %s by activity %s",
                        entityId, entityLock.getMode(), record.getHandle()));
            }
        }
        // Upgrades only: a later SHARED request by the same handle leaves an EXCLUSIVE lock
        // EXCLUSIVE.
        if (mode == EntityLockMode.EXCLUSIVE) {
            entityLock.setMode(mode);
        }

        EntityLockRecordModel record = new EntityLockRecordModel();
        record.setHandle(handle);
        record.setCreationTime(Calendar.getInstance());
        record.setEntityLock(entityLock);
        // metadata must not be null; each entry becomes one metadata model on the new record.
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            record.getMetadata().add(new EntityLockMetadataModel(entry.getKey(), entry.getValue()));
        }
        entityLock.getRecords().add(record);
    }

    @Override
    public synchronized void release(String handle, String entityId) {
        if (!isEnabled.get()) {
            return;
        }

        EntityLockModel entityLock = lockCache.get(entityId);
        if (entityLock == null) {
            return;
        }
        // Drops every record of this handle, so repeated acquisitions by it are released together.
        entityLock.getRecords().removeIf(record -> record.getHandle().equals(handle));
        // Removing the empty entry resets the mode, so the next acquire starts from the mode it
        // asks for.
        if (entityLock.getRecords().isEmpty()) {
            lockCache.remove(entityId);
        }
    }

    @Override
    public void enable() {
        isEnabled.set(true);
    }

    @Override
    public void disable() {
        isEnabled.set(false);
    }
}
