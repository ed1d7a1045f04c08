package com.talveno.interactivetransfer.engine.exceptions;

/**
 * An error that leads to an automatic restart instead of ending the transfer.
 */
public class RetryableSituationWarning extends TransferWarning {

    private static final long serialVersionUID = 0L;

    public RetryableSituationWarning(Exception cause) {
        super("Retrying after: " + cause.getMessage(), cause);
    }
}
