/*
 * An IOException with a fixed message and no cause, so a catch of IOException would also take this
 * case.
 */
package com.talveno.interactivetransfer.engine.udp.exceptions;

import java.io.IOException;

/**
 * A non-blocking operation cannot proceed now.
 */
public class WouldBlockException extends IOException {

    private static final long serialVersionUID = 0L;

    public WouldBlockException() {
        super("A non-blocking operation cannot proceed now.");
    }
}
