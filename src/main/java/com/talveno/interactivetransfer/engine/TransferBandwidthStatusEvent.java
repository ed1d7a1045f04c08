package com.talveno.interactivetransfer.engine;

/**
 * The agent has set a bandwidth limit for the transfer.
 */
public class TransferBandwidthStatusEvent extends StatusEvent {

    private static final long serialVersionUID = 0L;

    public TransferBandwidthStatusEvent(Object source, String status, long bandwidth) {
        super(source, status);
    }
}
