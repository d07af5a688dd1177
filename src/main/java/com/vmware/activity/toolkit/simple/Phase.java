/*
 * Describes one step of an activity as a required label plus serializable arguments, with a delay
 * and a progress target set through chainable setters. Equality and hash code use only the label
 * and arguments, so phases that differ only in delay or progress compare equal.
 */
package com.vmware.activity.toolkit.simple;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Represents one phase in a SimpleActivity.
 * 
 * Primary features:
 *   delay time
 *   progress indicator
 */
public class Phase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String label;
    private final Serializable[] args;

    private long delayInMs = 0L;
    private int progress = 0;

    /**
     * Protected, so code outside the package obtains phases through the Phases proxy. A null label
     * fails at once, and the args array is stored as given.
     */
    protected Phase(String label, Serializable... args) {
        if (label == null) {
            throw new NullPointerException("label is null");
        }
        this.label = label;
        this.args = args;
    }

    public String getLabel() {
        return label;
    }

    public Serializable[] getArgs() {
        return args;
    }

    public long getDelayInMs() {
        return delayInMs;
    }

    public Phase delayInMs(long delayInMs) {
        this.delayInMs = delayInMs;
        return this;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Chainable; SimpleActivity.beforePhase raises the activity's progress to this value when it
     * is higher.
     */
    public Phase progress(int progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(label).append(args).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Phase other = (Phase) obj;
        // EqualsBuilder compares the args arrays element by element, so phases built from equal
        // arguments are equal, matching hashCode.
        return new EqualsBuilder().
                append(label, other.label).append(args, other.args).isEquals();
    }

    @Override
    public String toString() {
        // Yields for example phaseBegin() for the first phase, or phaseWait(5, x) for label Wait
        // with args 5 and x; null or empty args give empty parentheses.
        StringBuilder sb = new StringBuilder("phase");
        sb.append(label);
        sb.append("(");
        if (args != null && args.length > 0) {
            boolean first = true;
            for (Serializable arg : args) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(arg);
            }
        }
        sb.append(")");
        return sb.toString();
    }

}
