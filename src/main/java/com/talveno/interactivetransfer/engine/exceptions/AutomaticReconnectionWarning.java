package com.talveno.interactivetransfer.engine.exceptions;

/**
 * An automatic restart of the transfer has been scheduled.
 */
public class AutomaticReconnectionWarning extends TransferWarning {

    private static final long serialVersionUID = 0L;

    public AutomaticReconnectionWarning(String reason, int seconds) {
        super(reason);
    }
}
