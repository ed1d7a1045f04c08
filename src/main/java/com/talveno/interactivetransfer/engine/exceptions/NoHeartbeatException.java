package com.talveno.interactivetransfer.engine.exceptions;

/** The agent's heartbeat stopped arriving on the control connection. */
public class NoHeartbeatException extends TransferException {

    private static final long serialVersionUID = 0L;

    public NoHeartbeatException(String reason) {
        super(reason);
    }
}
