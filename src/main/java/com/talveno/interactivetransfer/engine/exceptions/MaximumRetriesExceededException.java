package com.talveno.interactivetransfer.engine.exceptions;

/**
 * The transfer needed more restarts than allowed; the cause is the error that needed the last one.
 */
public class MaximumRetriesExceededException extends TransferException {

    private static final long serialVersionUID = 0L;

    public MaximumRetriesExceededException(int attempts, Exception cause) {
        super("Maximum number of attempts exceeded (" + attempts + "): " + cause.getMessage());
        initCause(cause);
    }
}
