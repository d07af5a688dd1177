package com.vmware.activity.toolkit.simple.executor;

/**
 * An exception for when the activity executor is too busy to accept activities.
 */
public class ExecutorBusyException extends Exception {
    /**
     * Checked, so callers must handle rejection when the executor is busy.
     */
    private static final long serialVersionUID = 1L;
}
