/*
 * A TransferWarning that keeps the failed attempt's error as its cause, while toString shows only
 * the reason.
 */
package com.talveno.interactivetransfer.engine.exceptions;

/**
 * One connection attempt failed.
 */
public class ConnectionWarning extends TransferWarning {

    private static final long serialVersionUID = 0L;

    public ConnectionWarning(String reason, Throwable cause) {
        super(reason, cause);
    }
}
