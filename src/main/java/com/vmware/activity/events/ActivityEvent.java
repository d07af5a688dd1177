/*
 * Base event that stamps its creation time in milliseconds at construction; toString appends that
 * time, shown as a Date, to the EventObject text.
 */
package com.vmware.activity.events;

import java.util.Date;
import java.util.EventObject;

public abstract class ActivityEvent extends EventObject {
   private static final long serialVersionUID = 1L;
   private final long timestamp = System.currentTimeMillis();
   
   public ActivityEvent(Object source) {
      super(source);
   }
   
   public final long getTimestamp() {
      return timestamp;
   }

   @Override
   public String toString() {
      return "[" + super.toString() + " submitted on " + new Date(timestamp).toString()
         + "]";
   }
}
