package com.vmware.activity;

/**
 * This interface centralize the constants for all the options of {@Activity}
 * which is used for stress test
 */
public interface ActivityStressOptions {
    /**
     * Option telling how many times to redo a phase from beginning to end.
     */
    String PHASE_REDO_COUNT = "activity.phase.redoCount";
}
