package com.vmware.activity.toolkit.annotation;

import com.vmware.activity.toolkit.lock.EntityLockMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@code EntityLock} is the annotation to denote that <code>
 * {@link com.vmware.activity.Activity}</code> uses a particular {@link EntityLockMode}.
 * <p>
 * For example, it is invalid that A is a SHARED activity whose parent have EXCLUSIVE locks on the same resource.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface EntityLock {

   /**
    * One mode per activity class, readable at runtime through reflection because retention is
    * RUNTIME and only types can carry it.
    */
   EntityLockMode value();
}
