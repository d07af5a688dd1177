/*
 * Checks the delay sequence of FibonacciRetryTool and how its step and limit bound the retry
 * count, including zero and invalid inputs.
 */
package com.vmware.activity.toolkit.util;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.vmware.activity.TestGroups;

import org.testng.annotations.Test;

@Test(groups = TestGroups.UNIT)
public class FibonacciRetryToolTest {

    public void fibonacciDelaysWithinLimit() {
        FibonacciRetryTool tool = new FibonacciRetryTool(10, 100);
        assertEquals(tool.getRetryAttemptsCount(), 4);
        long[] delays = new long[4];
        for (int i = 0; i < delays.length; i++) {
            assertTrue(tool.haveNextDelay());
            delays[i] = tool.getNextDelayMillis();
        }
        // The delays run 10, 10, 20, 30 and total 70. The next delay, 50, would raise the total to
        // 120, past the limit of 100, so only four attempts exist.
        assertEquals(delays, new long[] { 10, 10, 20, 30 });
        assertEquals(tool.getRetryAttempt(), 4);
        assertEquals(tool.getRetryAttemptsLeft(), 0);
        assertFalse(tool.haveNextDelay());
        // Asking for a delay after the last attempt throws IllegalStateException.
        expectThrows(IllegalStateException.class, () -> tool.getNextDelayMillis());
    }

    public void zeroLimitAllowsNoRetry() {
        FibonacciRetryTool tool = new FibonacciRetryTool(0, 0);
        assertFalse(tool.haveNextDelay());
        assertEquals(tool.getRetryAttemptsCount(), 0);
        expectThrows(IllegalStateException.class, () -> tool.getNextDelayMillis());
    }

    @Test(timeOut = 10000)
    public void zeroStepHasUnboundedAttempts() {
        FibonacciRetryTool tool = new FibonacciRetryTool(0, 100);
        assertEquals(tool.getRetryAttemptsCount(), Integer.MAX_VALUE);
        assertEquals(tool.getNextDelayMillis(), 0);
        assertTrue(tool.haveNextDelay());
    }

    public void limitBelowStepRefused() {
        // A limit smaller than the step is refused at construction.
        expectThrows(IllegalArgumentException.class, () -> new FibonacciRetryTool(10, 5));
    }
}
