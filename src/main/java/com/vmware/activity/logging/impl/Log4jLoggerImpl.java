/*
 * Maps the Logger interface onto one log4j logger. Every public method forwards to the private log
 * method with its fixed level and a throwable or null. That method formats the message only when
 * log4j has the level enabled.
 */
package com.vmware.activity.logging.impl;

import com.vmware.activity.logging.LogLevel;
import com.vmware.activity.logging.Logger;

import java.text.MessageFormat;

import org.apache.log4j.Level;

/**
 * {@link Logger} that logs through log4j, formatting the {0}-style arguments with {@link MessageFormat}.
 */
public class Log4jLoggerImpl implements Logger {

   /**
    * Looked up once per instance from the constructor's name; log4j hands back the same logger
    * object for the same name.
    */
   private final org.apache.log4j.Logger logger;

   public Log4jLoggerImpl(String name) {
      this.logger = org.apache.log4j.Logger.getLogger(name);
   }

   private void log(LogLevel logLevel, Throwable t, String message, Object... args) {
      // Maps by name, so each LogLevel constant must spell a log4j level; Level.toLevel falls back
      // to DEBUG for a name it does not know.
      Level level = Level.toLevel(logLevel.name());
      // Checked first so that a disabled level costs no MessageFormat work.
      if (logger.isEnabledFor(level)) {
         // With no arguments the text passes through as is and braces stay literal, so "no {0}
         // arguments {1}" is logged unchanged; with ("phaseBegin", 12), "{0} took {1}ms" becomes
         // "phaseBegin took 12ms".
         logger.log(level, args == null || args.length == 0 ? message : MessageFormat.format(message, args), t);
      }
   }

   @Override
   public void trace(String message, Object... args) {
      log(LogLevel.TRACE, null, message, args);
   }

   @Override
   public void trace(Throwable t, String message, Object... args) {
      log(LogLevel.TRACE, t, message, args);
   }

   @Override
   public void debug(String message, Object... args) {
      log(LogLevel.DEBUG, null, message, args);
   }

   @Override
   public void debug(Throwable t, String message, Object... args) {
      log(LogLevel.DEBUG, t, message, args);
   }

   @Override
   public void info(String message, Object... args) {
      log(LogLevel.INFO, null, message, args);
   }

   @Override
   public void info(Throwable t, String message, Object... args) {
      log(LogLevel.INFO, t, message, args);
   }

   @Override
   public void warn(String message, Object... args) {
      log(LogLevel.WARN, null, message, args);
   }

   @Override
   public void warn(Throwable t, String message, Object... args) {
      log(LogLevel.WARN, t, message, args);
   }

   @Override
   public void error(String message, Object... args) {
      log(LogLevel.ERROR, null, message, args);
   }

   @Override
   public void error(Throwable t, String message, Object... args) {
      log(LogLevel.ERROR, t, message, args);
   }
}
