/*
 * Declares the logging calls used by the activity code: five levels from trace to error, each with
 * a plain form and a form that also carries a Throwable.
 */
package com.vmware.activity.logging;

/**
 * Logger of the activity framework. Messages take {0}-style arguments.
 */
public interface Logger {

   void trace(String message, Object... args);

   /**
    * The Throwable comes first so that it is never taken in as one of the varargs message
    * arguments.
    */
   void trace(Throwable t, String message, Object... args);

   void debug(String message, Object... args);

   void debug(Throwable t, String message, Object... args);

   void info(String message, Object... args);

   void info(Throwable t, String message, Object... args);

   void warn(String message, Object... args);

   void warn(Throwable t, String message, Object... args);

   void error(String message, Object... args);

   void error(Throwable t, String message, Object... args);
}
