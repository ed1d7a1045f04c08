package com.talveno.interactivetransfer.engine.exceptions;

/**
 * An automatic restart of the transfer has been scheduled.
 */
public class AutomaticReconnectionWarning extends TransferWarning {

    private static final long serialVersionUID = 0L;

    private int seconds;

    public AutomaticReconnectionWarning(String reason, int seconds) {
        super(reason);
        this.seconds = seconds;
    }

    public int getSeconds() {
        return seconds;
    }
}
