/*
 * Log4j appender for tests that keeps every event it receives; attach adds a new capture to the
 * named logger and returns it.
 */
package com.vmware.activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Test helper: keeps the log4j events of one logger.
 */
public class LogCapture extends AppenderSkeleton {

    /**
     * Copy-on-write so executor threads can append while the test thread reads.
     */
    public final List<LoggingEvent> events = new CopyOnWriteArrayList<LoggingEvent>();

    public static LogCapture attach(String loggerName) {
        LogCapture capture = new LogCapture();
        Logger.getLogger(loggerName).addAppender(capture);
        return capture;
    }

    @Override
    protected void append(LoggingEvent event) {
        events.add(event);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        // Events are kept as raw objects, so no layout is needed.
        return false;
    }
}
