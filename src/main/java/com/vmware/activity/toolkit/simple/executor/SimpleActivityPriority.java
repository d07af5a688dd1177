/*
 * Three activity priorities, each holding an integer rank: HIGH 1, NORMAL 0, LOW -1.
 */
package com.vmware.activity.toolkit.simple.executor;

public enum SimpleActivityPriority {
   HIGH (1),
   NORMAL (0),
   LOW (-1);

   private int value;

   private SimpleActivityPriority (int value) {
      this.value = value;
   }

   Integer value () {
      return value;
   }
}
