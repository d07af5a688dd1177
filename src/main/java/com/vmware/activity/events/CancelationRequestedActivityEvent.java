/*
 * Event type for a cancelation request; it adds nothing beyond the base timestamp.
 */
package com.vmware.activity.events;

public class CancelationRequestedActivityEvent extends ActivityEvent {

   private static final long serialVersionUID = 1L;

   public CancelationRequestedActivityEvent(Object source) {
      super(source);
   }
}
