package com.talveno.interactivetransfer.engine.exceptions;

/** A data stream was not set up in time. */
public class StreamConnectionTimeoutException extends TransferException {

    private static final long serialVersionUID = 0L;

    public StreamConnectionTimeoutException(String reason) {
        super(reason);
    }
}
