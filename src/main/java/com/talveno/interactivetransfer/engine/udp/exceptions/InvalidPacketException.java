package com.talveno.interactivetransfer.engine.udp.exceptions;

import java.io.IOException;

/**
 * A received datagram is not a valid packet.
 */
public class InvalidPacketException extends IOException {

    private static final long serialVersionUID = 0L;

    public InvalidPacketException(String reason) {
        super(reason);
    }
}
