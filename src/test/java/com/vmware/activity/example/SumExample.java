/*
 * Shows the activity API end to end. main loads the Spring context, submits a SumActivity built
 * from the command-line words, and prints the sum, or the failure cause. The activity walks its
 * words with one phaseAdd call per word and keeps the running total in a field between phases.
 */
package com.vmware.activity.example;

import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Example caller of the library: sums the numbers given on the command line in an activity,
 * one phase a number.
 */
public class SumExample {

    public static class SumActivity extends SimpleActivity<Long> {
        /**
         * Calling a phase method on this object yields a Phase naming that method and its
         * arguments, as PhasesTest shows, rather than running it.
         */
        private static final SumActivity PHASES = Phases.of(SumActivity.class);

        private ArrayList<String> words;
        private long sum;

        public SumActivity() {
        }

        public SumActivity(String... words) {
            // Each run gets a random handle; every run uses entity "sum".
            super(UUID.randomUUID().toString(), "sum");
            this.words = new ArrayList<String>(Arrays.asList(words));
        }

        @Override
        public Phase phaseBegin() {
            return PHASES.phaseAdd(0);
        }

        public Phase phaseAdd(Integer index) {
            // An index equal to the size ends the run. For words "2" and "3": phaseAdd(0) adds 2,
            // phaseAdd(1) adds 3, phaseAdd(2) finishes with 5. With no words the result is 0.
            if (index == words.size()) {
                return finish(sum);
            }
            // A word that is not a number throws NumberFormatException here, and main prints it as
            // the cause.
            sum += Long.parseLong(words.get(index));
            return PHASES.phaseAdd(index + 1);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        // try-with-resources closes the context after the result is printed.
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("activity-context.xml")) {
            SimpleActivityExecutor executor = context.getBean(SimpleActivityExecutor.class);
            try {
                System.out.println("Sum: " + executor.submit(new SumActivity(args)).get());
            } catch (ExecutionException e) {
                System.out.println("Error: " + e.getCause());
            }
        }
    }
}
