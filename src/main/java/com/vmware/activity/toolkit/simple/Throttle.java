package com.vmware.activity.toolkit.simple;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation which marks a simple activity as eligible for being throttled.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Throttle {
   /**
    * The key that identifies the group of activities that have their concurrency reduced.
    */
   String key() default "";

   /**
    * The maximum number of concurrently running activities sharing the same key.
    */
   int max() default 0;
}
