package com.vmware.activity.toolkit.simple;

/**
 * Exception that is thrown when an Activity cannot be accepted for execution.
 * 
 */
public class RejectedActivityExecutionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only a cause-wrapping constructor exists, so the message comes from the cause.
     */
    public RejectedActivityExecutionException(Throwable cause) {
        super(cause);
    }

}
