/*
 * Keeps a set of listeners and hands each fired event to every one of them, along with the owner
 * object given at construction. Listeners live in a copy-on-write set, so each fire walks a
 * snapshot and adding or removing a listener during delivery does not disturb the loop. Equal
 * listeners are stored only once.
 */
package com.vmware.activity.events;

import com.vmware.activity.logging.Logger;
import com.vmware.activity.logging.helper.LoggerHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * {@code ActivityEventEmitterTemplate} is the class which is used to send events to ActivityEventListeners.
 */
public class ActivityEventEmitterTemplate<T> implements ActivityEventEmitter {

   private static final Logger logger = LoggerHelper.getLogger(ActivityEventEmitterTemplate.class);

   private final Set<ActivityEventListener> activityEventListenerSet = new CopyOnWriteArraySet<ActivityEventListener>();

   private final T eventOwner;

   public ActivityEventEmitterTemplate(T eventOwner) {
      // Rejecting a null owner here lets toString call eventOwner.toString without a check.
      if (eventOwner == null) {
         throw new NullPointerException("eventOwner");
      }
      this.eventOwner = eventOwner;
   }

   @Override
   public final boolean addEventListener(final ActivityEventListener eventListener) {
      if (eventListener == null) {
         throw new NullPointerException("eventListener");
      }
      return activityEventListenerSet.add(eventListener);
   }

   @Override
   public void fireActivityEvent(ActivityEvent activityEvent) {
      if (activityEvent == null) {
         throw new NullPointerException("activityEvent");
      }
      for (ActivityEventListener listener : activityEventListenerSet) {
         try {
            logger.trace("Notifying {0} about {1}...", listener, activityEvent);
            listener.onActivityEvent(eventOwner, activityEvent);
            logger.trace("Notified {0} about {1}", listener, activityEvent);
         } catch (Throwable t) {
            logger.error(t, "Error notifying listener " + listener + " about " + activityEvent);
            throw new AssertionError(t);
         }
      }
   }

   @Override
   public final boolean removeEventListener(final ActivityEventListener eventListener) {
      return activityEventListenerSet.remove(eventListener);
   }

   /**
    * Returns a copy of the listener set.
    */
   public Set<ActivityEventListener> getEventListeners() {
      return new HashSet<ActivityEventListener>(activityEventListenerSet);
   }

   @Override
   public final String toString() {
      return "[" + super.toString()
            + " for: " + eventOwner.toString() + "]";
   }
}
