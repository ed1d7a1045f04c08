package com.talveno.interactivetransfer.engine.exceptions;

/**
 * TransferExceptions for serious errors within a transfer; the run ends with them unless a
 * restart or fallback takes over.
 */
public class TransferException extends Exception {

    private static final long serialVersionUID = 0L;

    private String reason;

    public TransferException(String reason) {
        super(reason);
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "Transfer error: " + reason;
    }

    public String getReason() {
        return reason;
    }
}
