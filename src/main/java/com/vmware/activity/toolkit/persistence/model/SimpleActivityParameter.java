/*
 * One persisted field of an activity, tied to it by handle and activity name, with the field's
 * name and value. Handle and activity can only be set here; no getters read them back.
 */
package com.vmware.activity.toolkit.persistence.model;

import java.io.Serializable;

/**
 * One saved state field of a running activity.
 */
public class SimpleActivityParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String handle;
    private String activity;
    private String name;
    /**
     * Typed Serializable so the value can be written along with the record.
     */
    private Serializable value;

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Serializable getValue() {
        return value;
    }

    public void setValue(Serializable value) {
        this.value = value;
    }
}
