package com.vmware.activity.toolkit.simple;

/**
 * Marker interface for classes to be left out of diagnostics.
 */
public interface IgnoreInDiagnostics {
}
