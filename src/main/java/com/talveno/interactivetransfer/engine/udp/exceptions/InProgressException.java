package com.talveno.interactivetransfer.engine.udp.exceptions;

import java.io.IOException;

/**
 * The connection is still being set up.
 */
public class InProgressException extends IOException {

    private static final long serialVersionUID = 0L;

    public InProgressException() {
        super("The connection is still being set up.");
    }
}
