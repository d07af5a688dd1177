package com.vmware.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use PhaseExceptions annotation to specify the exception that should
 * be allowed to be thrown by the phase.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE, ElementType.METHOD})
public @interface PhaseExceptions {
   /**
    * Type of exception allowed.
    */
   Class<? extends Throwable> [] value();
}
