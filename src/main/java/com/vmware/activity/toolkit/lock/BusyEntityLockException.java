/*
 * Checked exception carrying only a message; acquire declares it, and the lock hook rethrows it as
 * a rejected execution.
 */
package com.vmware.activity.toolkit.lock;

public class BusyEntityLockException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusyEntityLockException(String message) {
        super(message);
    }

}
