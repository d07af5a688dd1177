/*
 * Creates a new Log4j-backed Logger on every call; the Class overload uses the fully qualified
 * class name as the logger name.
 */
package com.vmware.activity.logging.helper;

import com.vmware.activity.logging.Logger;
import com.vmware.activity.logging.impl.Log4jLoggerImpl;

/**
 * Helper class for getting a Logger instance.
 */
public class LoggerHelper {

   public static Logger getLogger(String loggerName) {
      return new Log4jLoggerImpl(loggerName);
   }

   public static Logger getLogger(Class<?> owner) {
      return getLogger(owner.getName());
   }

}
