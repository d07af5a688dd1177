package com.vmware.activity.events;

/**
 * {@code ActivityEventEmitter} is the interface which supports sending events to ActivityEventListeners.
 */
public interface ActivityEventEmitter {

   /**
    * In the template, add and remove return false when the set did not change.
    */
   boolean addEventListener(ActivityEventListener eventListener);

   void fireActivityEvent(ActivityEvent activityEvent);

   boolean removeEventListener(ActivityEventListener eventListener);
}
