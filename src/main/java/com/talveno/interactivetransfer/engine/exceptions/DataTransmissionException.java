package com.talveno.interactivetransfer.engine.exceptions;

/** Data could not be moved over an established connection. */
public class DataTransmissionException extends TransferException {

    private static final long serialVersionUID = 0L;

    public DataTransmissionException(String reason) {
        super(reason);
    }
}
