package com.vmware.activity.toolkit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@code ExclusiveActivity} is the annotation to deny access request from children of the tagged activity.
 * <p/>
 * <p/>
 * It is an established convention that the sibling servicing requests must not conflict. For example, B and C are
 * different children of A and they will service all three levels of locks request. Then the locks of B and C
 * must be conflicted. Other wise, it is possible the current thread deadlocks itself running B and C.
 * Fortunately, the will check the conflict but not really adding the EntityLockHeld for B and C.
 */

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface ExclusiveActivity {
}
