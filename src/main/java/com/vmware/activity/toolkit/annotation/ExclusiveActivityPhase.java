package com.vmware.activity.toolkit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@code ExclusiveActivityPhase} is a contract by the API implementers that all locks required by this
 * visit phase, including serviceLock and workspaceLocks, can be obtained before executing the phase.
 */

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE, ElementType.METHOD})
public @interface ExclusiveActivityPhase {
}
