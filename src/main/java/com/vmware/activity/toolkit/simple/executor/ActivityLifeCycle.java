/*
 * Package-private enum of five activity states, ordered from QUEUED to COMPLETED.
 */
package com.vmware.activity.toolkit.simple.executor;

enum ActivityLifeCycle {
    QUEUED, BEFORE_PHASE, PHASE, AFTER_PHASE, COMPLETED;
}
