/*
 * Severity levels for logging, declared from FATAL through TRACE.
 */
package com.vmware.activity.logging;

public enum LogLevel {

   FATAL,
   ERROR,
   WARN,
   SECURITY,
   INFO,
   DEBUG,
   TRACE
}
