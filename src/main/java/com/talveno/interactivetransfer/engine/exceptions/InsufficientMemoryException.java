package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Too little heap is left to start or continue a transfer.
 */
public class InsufficientMemoryException extends TransferException {

    private static final long serialVersionUID = 0L;

    public InsufficientMemoryException(String reason, long available) {
        super(reason);
    }
}
