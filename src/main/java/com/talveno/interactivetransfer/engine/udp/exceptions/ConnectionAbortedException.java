/*
 * An IOException with a fixed message and no cause, so code that catches IOException also catches
 * this one.
 */
package com.talveno.interactivetransfer.engine.udp.exceptions;

import java.io.IOException;

/**
 * The connection was aborted locally.
 */
public class ConnectionAbortedException extends IOException {

    private static final long serialVersionUID = 0L;

    public ConnectionAbortedException() {
        super("The connection was aborted locally.");
    }
}
