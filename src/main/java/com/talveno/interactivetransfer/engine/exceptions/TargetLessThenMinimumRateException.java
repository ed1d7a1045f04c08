package com.talveno.interactivetransfer.engine.exceptions;

/**
 * The UDP target rate is below the minimum rate.
 */
public class TargetLessThenMinimumRateException extends ConfigurationException {

    private static final long serialVersionUID = 0L;

    public TargetLessThenMinimumRateException(long targetRate, long minimumRate) {
        super("Target rate " + targetRate + " is less than the minimum rate " + minimumRate);
    }
}
