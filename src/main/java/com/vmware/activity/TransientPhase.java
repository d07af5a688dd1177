package com.vmware.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use TransientPhase annotation to specify that phase is so short-lived
 * that it can be safely rerun if error or restart occurred. Note that
 * visitXXX methods themselves must not be marked with TransientPhase. Their
 * BusinessObject subclass must be marked with TransientPhase annotation.
 * <p>
 * In absence of TransientPhase annotation, we consider a phase transient if its
 * childActivityInfo is null. However, a phase with no child activity may not yet
 * be transient because there are still resources that it creates outside of Activity
 * persistence and cancel transactions. Those are usually temporary files. Use
 * TransientPhase annotation to indicated that those resources should not stick
 * around if TransientPhase is canceled in the middle of it finishing or, if
 * it finishes, restarted.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE, ElementType.METHOD})
public @interface TransientPhase {
}
