package com.talveno.interactivetransfer.engine.exceptions;

/**
 * TransferWarning exceptions for minor, transient errors; a run that has only warnings ends as
 * WARNING.
 */
public class TransferWarning extends Exception {

    private static final long serialVersionUID = 0L;

    private String reason;

    public TransferWarning(String reason) {
        super(reason);
        this.reason = reason;
    }

    public TransferWarning(String reason, Throwable cause) {
        super(reason, cause);
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "Transfer warning: " + reason;
    }

    public String getReason() {
        return reason;
    }
}
