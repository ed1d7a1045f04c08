package com.talveno.interactivetransfer.engine;

/**
 * The agent has queued the transfer; the status says why or where.
 */
public class ComponentQueuedStatusEvent extends StatusEvent {

    private static final long serialVersionUID = 0L;

    public ComponentQueuedStatusEvent(Object source, String status) {
        super(source, status);
    }
}
