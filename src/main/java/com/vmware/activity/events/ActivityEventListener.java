package com.vmware.activity.events;

import java.util.EventListener;

/**
 * {@code ActivityEventListener} is the interface which defines the contract for receiving the events.
 * 
 * <p>It's similar to EventListener <code>{@link java.util.EventListener}</code>
 */
public interface ActivityEventListener extends EventListener {

   /**
    * eventOwner is the emitter's owner, which may differ from the event's own source.
    */
   void onActivityEvent(Object eventOwner, ActivityEvent activityEvent);
}
