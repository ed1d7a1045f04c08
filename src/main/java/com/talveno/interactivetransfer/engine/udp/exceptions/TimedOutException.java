package com.talveno.interactivetransfer.engine.udp.exceptions;

import java.io.IOException;

/**
 * The peer did not answer in time.
 */
public class TimedOutException extends IOException {

    private static final long serialVersionUID = 0L;

    public TimedOutException() {
        super("The peer did not answer in time.");
    }
}
