/*
 * Hands out retry delays that grow as Fibonacci multiples (1, 1, 2, 3, 5, ...) of a fixed step and
 * stop once their running sum would pass a time limit. Callers check haveNextDelay before each
 * getNextDelayMillis, which moves the attempt counter, the next delay and the running sum forward
 * together. The total attempt count is found apart from that, by replaying the same sequence.
 */
package com.vmware.activity.toolkit.util;

import org.apache.commons.lang3.Validate;

public class FibonacciRetryTool {
   private final long retryDelayStepMillis;
   private final long retryTimeLimitMillis;
   /**
    * Delay the next call returns; it starts at one step, then becomes Fibonacci(attempt + 1) times
    * the step after each call.
    */
   private volatile long nextDelay;
   private volatile long aggregateDelay;
   private volatile int retryAttempt;
   private volatile int retryAttemptsCount;


   public FibonacciRetryTool(long retryDelayStepMillis, long retryTimeLimitMillis) {
      Validate.isTrue(retryDelayStepMillis >= 0, "retryDelayStepMillis should be greater than or equal to 0");
      Validate.isTrue(retryTimeLimitMillis >= retryDelayStepMillis,
                      "retryTimeLimitMillis should be greater than or equal to retryDelayStepMillis");

      this.retryDelayStepMillis = retryDelayStepMillis;
      this.retryTimeLimitMillis = retryTimeLimitMillis;
      this.nextDelay = retryDelayStepMillis;
      // A zero time limit allows no retries at all, even with a zero delay step
      this.aggregateDelay = retryTimeLimitMillis == 0 ? 1 : 0;
      // -1 marks the count as not yet computed, so getRetryAttemptsCount works it out on first
      // use.
      this.retryAttemptsCount = -1;
   }

   public boolean haveNextDelay() {
      return aggregateDelay + nextDelay <= retryTimeLimitMillis;
   }

   public int getRetryAttempt() {
      return retryAttempt;
   }

   public int getRetryAttemptsLeft() {
      return getRetryAttemptsCount() - retryAttempt;
   }

   public int getRetryAttemptsCount() {
      if (retryAttemptsCount < 0) {
         calculateRetryAttemptsCount();
      }
      return retryAttemptsCount;
   }

   public long getRetryTimeLimitMillis() {
      return retryTimeLimitMillis;
   }

   /**
    * With step 100 and limit 500 this returns 100, 100, 200 (sum 400); the next delay of 300 would
    * make the sum 700, so the fourth call throws.
    */
   public long getNextDelayMillis() {
      if (aggregateDelay + nextDelay > retryTimeLimitMillis) {
         throw new IllegalStateException("No retry attempts left");
      }
      retryAttempt++;
      long result = nextDelay;
      nextDelay = getFibonacciNumber(retryAttempt + 1) * retryDelayStepMillis;
      aggregateDelay += result;
      return result;
   }

   private void calculateRetryAttemptsCount() {
      if (retryDelayStepMillis == 0 && retryTimeLimitMillis > 0) {
         // delays of zero never reach the limit, so the attempts have no bound
         retryAttemptsCount = Integer.MAX_VALUE;
         return;
      }
      int count = 0;
      // Starts from the same offset as the constructor, so the count matches what
      // getNextDelayMillis allows.
      long delay = retryTimeLimitMillis == 0 ? 1 : 0;
      while (true) {
         long next = getFibonacciNumber(count + 1) * retryDelayStepMillis;
         if (delay + next > retryTimeLimitMillis) {
            break;
         }
         delay += next;
         count++;
      }
      retryAttemptsCount = count;
   }

   private int getFibonacciNumber(int n) {
      if (n < 3) {
         return 1;
      }
      int f1 = 1;
      int f2 = 1;
      for (int i = 3; i <= n; i++) {
         int f3 = f1 + f2;
         f1 = f2;
         f2 = f3;
      }
      return f2;
   }
}
