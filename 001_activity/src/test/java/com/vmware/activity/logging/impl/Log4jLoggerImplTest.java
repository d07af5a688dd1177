package com.vmware.activity.logging.impl;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertSame;

import com.vmware.activity.TestGroups;
import com.vmware.activity.logging.helper.LoggerHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.testng.annotations.Test;

@Test(groups = TestGroups.UNIT)
public class Log4jLoggerImplTest {

    public void formatsArgumentsIntoLog4j() {
        List<LoggingEvent> events = new ArrayList<LoggingEvent>();
        Logger log4j = Logger.getLogger("test.log4j");
        log4j.setLevel(Level.INFO);
        log4j.setAdditivity(false);
        log4j.addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                events.add(event);
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        com.vmware.activity.logging.Logger logger = LoggerHelper.getLogger("test.log4j");
        logger.debug("not logged {0}", 1);
        logger.warn("{0} took {1}ms", "phaseBegin", 12);
        IllegalStateException error = new IllegalStateException();
        logger.error(error, "no {0} arguments {1}");

        assertEquals(events.size(), 2);
        assertEquals(events.get(0).getLevel(), Level.WARN);
        assertEquals(events.get(0).getRenderedMessage(), "phaseBegin took 12ms");
        assertEquals(events.get(1).getRenderedMessage(), "no {0} arguments {1}");
        assertSame(events.get(1).getThrowableInformation().getThrowable(), error);
    }
}
