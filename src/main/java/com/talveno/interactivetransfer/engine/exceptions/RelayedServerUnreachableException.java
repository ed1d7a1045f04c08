package com.talveno.interactivetransfer.engine.exceptions;

/**
 * A server reached through a relay cannot be used for the transfer; the host is the relay.
 */
public class RelayedServerUnreachableException extends ServerUnreachableException {

    private static final long serialVersionUID = 0L;

    public RelayedServerUnreachableException(String reason, Throwable cause, String host) {
        super(reason, cause, host);
    }
}
