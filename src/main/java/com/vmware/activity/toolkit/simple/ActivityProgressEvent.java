/*
 * Carries an activity's new progress value; SimpleActivity.setProgress posts one on the activity's
 * event bus each time its progress rises.
 */
package com.vmware.activity.toolkit.simple;

public class ActivityProgressEvent {
    private SimpleActivity<?> source;
    private int progress;

    public ActivityProgressEvent(SimpleActivity<?> source, int progress) {
        this.source = source;
        this.progress = progress;
    }

    /**
     * @return the source
     */
    public SimpleActivity<?> getSource() {
        return source;
    }

    /**
     * @return the progress
     */
    public int getProgress() {
        return progress;
    }
}
