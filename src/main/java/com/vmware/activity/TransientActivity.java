package com.vmware.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines an annotation that should be declared on a transient activity.
 * <p>A transient activity never reuses its result from previous run and never cache its results.
 * Marking an activity transient can reduce database roundtrip for potentially unbounded number
 * of activity runs.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface TransientActivity {
}
