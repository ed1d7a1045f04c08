/*
 * An IOException with a fixed message and no cause, so any catch of IOException also handles a
 * refused connection.
 */
package com.talveno.interactivetransfer.engine.udp.exceptions;

import java.io.IOException;

/**
 * The peer refused the connection.
 */
public class ConnectionRefusedException extends IOException {

    private static final long serialVersionUID = 0L;

    public ConnectionRefusedException() {
        super("The peer refused the connection.");
    }
}
