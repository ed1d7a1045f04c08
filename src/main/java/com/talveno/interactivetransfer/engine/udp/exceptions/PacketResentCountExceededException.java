package com.talveno.interactivetransfer.engine.udp.exceptions;

import java.io.IOException;

/**
 * A packet was resent more often than allowed.
 */
public class PacketResentCountExceededException extends IOException {

    private static final long serialVersionUID = 0L;

    public PacketResentCountExceededException() {
        super("A packet was resent more often than allowed.");
    }
}
