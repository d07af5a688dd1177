/*
 * Base class for executor tests. Before the class runs it loads the activity Spring context and
 * looks up the SimpleActivityExecutor; after the class it closes the context. The helpers make a
 * random handle, wait on a future or a condition for at most TIMEOUT_MS, and unwrap the cause of a
 * failed future.
 */
package com.vmware.activity;

import static org.testng.Assert.expectThrows;
import static org.testng.Assert.fail;

import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;

/**
 * Test helper: a Spring context loaded from the library's activity-context.xml, as a caller loads it.
 */
public abstract class ExecutorTestBase {

    /**
     * Upper bound in ms for every await and waitUntil: 30 seconds.
     */
    protected static final long TIMEOUT_MS = 30000;

    protected ClassPathXmlApplicationContext context;
    protected SimpleActivityExecutor executor;

    /**
     * alwaysRun keeps setup and teardown running even when group filtering would skip
     * configuration methods.
     */
    @BeforeClass(alwaysRun = true)
    public void startContext() {
        context = new ClassPathXmlApplicationContext("activity-context.xml");
        executor = context.getBean(SimpleActivityExecutor.class);
    }

    @AfterClass(alwaysRun = true)
    public void closeContext() {
        context.close();
    }

    protected static String handle() {
        return UUID.randomUUID().toString();
    }

    protected static <T> T await(Future<T> future) throws Exception {
        return future.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    protected static Throwable awaitError(Future<?> future) {
        // Fails the test unless the future ends in ExecutionException (a timeout counts as a
        // failure too), and returns the cause the activity failed with.
        return expectThrows(ExecutionException.class, () -> await(future)).getCause();
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after a failed try, so the condition is always tried at
            // least once; polls every 10 ms.
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            Thread.sleep(10);
        }
    }
}
