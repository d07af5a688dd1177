package com.vmware.activity;

/**
 * This interface keeps constants for all test groups
 */
public interface TestGroups {
   /**
    * Values are compile-time constants inlined into callers, so changing one needs those callers
    * recompiled.
    */
   String MINIMUM = "Minimum";
   String UNIT = "Unit";
   String LONG = "Long";
}
