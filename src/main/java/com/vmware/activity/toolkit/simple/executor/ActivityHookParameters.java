/*
 * Declares two enum constants, HOOK_ERROR and HOOK_ERROR_ACTIVITY_REJECTED, with no behaviour.
 */
package com.vmware.activity.toolkit.simple.executor;

public enum ActivityHookParameters {

    HOOK_ERROR, HOOK_ERROR_ACTIVITY_REJECTED;

}
