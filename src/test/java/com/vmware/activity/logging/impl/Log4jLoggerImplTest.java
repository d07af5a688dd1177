/*
 * Checks Log4jLoggerImpl, obtained through LoggerHelper, against a real log4j logger. An event
 * below the enabled level is dropped and arguments are formatted in. A call with no arguments
 * keeps its braces literal and carries its throwable.
 */
package com.vmware.activity.logging.impl;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertSame;

import com.vmware.activity.LogCapture;
import com.vmware.activity.TestGroups;
import com.vmware.activity.logging.Logger;
import com.vmware.activity.logging.helper.LoggerHelper;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.testng.annotations.Test;

@Test(groups = TestGroups.UNIT)
public class Log4jLoggerImplTest {

    public void formatsArgumentsIntoLog4j() {
        LogCapture capture = LogCapture.attach("test.log4j");
        // Additivity off keeps these events from also reaching parent appenders, so they go only
        // to this capture.
        org.apache.log4j.Logger.getLogger("test.log4j").setAdditivity(false);
        Logger logger = LoggerHelper.getLogger("test.log4j");
        // Must be dropped, since only two events are asserted below; this relies on DEBUG being
        // disabled for this logger.
        logger.debug("not logged {0}", 1);
        logger.warn("{0} took {1}ms", "phaseBegin", 12);
        IllegalStateException error = new IllegalStateException();
        logger.error(error, "no {0} arguments {1}");

        assertEquals(capture.events.size(), 2);
        LoggingEvent warning = capture.events.get(0);
        assertEquals(warning.getLevel(), Level.WARN);
        assertEquals(warning.getRenderedMessage(), "phaseBegin took 12ms");
        // Called without arguments, so MessageFormat is skipped and the braces survive.
        assertEquals(capture.events.get(1).getRenderedMessage(), "no {0} arguments {1}");
        assertSame(capture.events.get(1).getThrowableInformation().getThrowable(), error);
    }
}
