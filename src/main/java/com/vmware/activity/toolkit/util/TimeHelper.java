package com.vmware.activity.toolkit.util;

import java.util.concurrent.TimeUnit;

/**
 * Obtains elapsed time for measuring time duration between two events.
 */
public class TimeHelper {

   /**
    * Arbitrary origin, not wall-clock time; only differences between calls are meaningful.
    */
   public static long jvmElapsedTimeMillis() {
      return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
   }
}
