package com.talveno.interactivetransfer.engine;

import java.util.EventObject;

/**
 * A status text for the transfer's listeners.
 */
public class StatusEvent extends EventObject {

    private static final long serialVersionUID = 0L;

    private String status;

    public StatusEvent(Object source, String status) {
        super(source);
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return status;
    }
}
