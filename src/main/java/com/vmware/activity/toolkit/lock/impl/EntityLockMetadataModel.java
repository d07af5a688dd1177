/*
 * Holds one name/value pair attached to a lock record; toString renders it as name=value, for
 * example owner=abc.
 */
package com.vmware.activity.toolkit.lock.impl;

import java.io.Serializable;

/**
 * One metadata entry of an entity lock record.
 */
public class EntityLockMetadataModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public EntityLockMetadataModel(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
