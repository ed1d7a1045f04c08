/*
 * A TransferWarning built from the reason text alone, which toString shows after the prefix
 * "Transfer warning: ".
 */
package com.talveno.interactivetransfer.engine.exceptions;

/**
 * The transfer needed restarts to complete.
 */
public class MoreThanOneTransferAttemptWarning extends TransferWarning {

    private static final long serialVersionUID = 0L;

    public MoreThanOneTransferAttemptWarning(String reason, int attempts) {
        super(reason);
    }
}
