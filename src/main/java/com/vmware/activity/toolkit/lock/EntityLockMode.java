/*
 * The two lock modes a caller can pass to EntityLockDao.acquire.
 */
package com.vmware.activity.toolkit.lock;

public enum EntityLockMode {
    SHARED, EXCLUSIVE
}
