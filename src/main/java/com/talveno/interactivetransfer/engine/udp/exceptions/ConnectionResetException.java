/*
 * An IOException with a fixed message and no cause, so any catch of IOException also handles a
 * reset from the peer.
 */
package com.talveno.interactivetransfer.engine.udp.exceptions;

import java.io.IOException;

/**
 * The peer reset the connection.
 */
public class ConnectionResetException extends IOException {

    private static final long serialVersionUID = 0L;

    public ConnectionResetException() {
        super("The peer reset the connection.");
    }
}
