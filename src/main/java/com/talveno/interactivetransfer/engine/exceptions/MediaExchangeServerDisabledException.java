package com.talveno.interactivetransfer.engine.exceptions;

/** The agent answered that it does not accept transfers at present. */
public class MediaExchangeServerDisabledException extends TransferException {

    private static final long serialVersionUID = 0L;

    public MediaExchangeServerDisabledException(String reason) {
        super(reason);
    }
}
