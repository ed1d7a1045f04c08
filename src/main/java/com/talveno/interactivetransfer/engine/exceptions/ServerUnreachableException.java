package com.talveno.interactivetransfer.engine.exceptions;

/**
 * A server was reached but cannot be used for the transfer.
 */
public class ServerUnreachableException extends TransferException {

    private static final long serialVersionUID = 0L;

    private String host;

    public ServerUnreachableException(String reason, Throwable cause, String host) {
        super(reason);
        this.host = host;
        initCause(cause);
    }

    public String getHost() {
        return host;
    }
}
