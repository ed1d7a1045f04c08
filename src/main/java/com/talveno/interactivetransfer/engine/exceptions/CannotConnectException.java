package com.talveno.interactivetransfer.engine.exceptions;

/**
 * No remote system could be reached.
 */
public class CannotConnectException extends TransferException {

    private static final long serialVersionUID = 0L;

    public CannotConnectException(String reason, Exception[] warnings) {
        super(reason);
    }
}
