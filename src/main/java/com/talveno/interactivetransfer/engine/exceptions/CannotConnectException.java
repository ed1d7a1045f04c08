package com.talveno.interactivetransfer.engine.exceptions;

/**
 * No remote system could be reached; carries the warnings of every failed attempt.
 */
public class CannotConnectException extends TransferException {

    private static final long serialVersionUID = 0L;

    private Exception[] warnings;

    public CannotConnectException(String reason, Exception[] warnings) {
        super(reason);
        this.warnings = warnings;
    }

    public Exception[] getWarnings() {
        return warnings;
    }
}
