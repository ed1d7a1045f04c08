package com.talveno.interactivetransfer.engine;

/**
 * A TransferListener that also hears the agent's queueing and bandwidth notices.
 */
public interface TransferEventListener extends TransferListener {

    public void connectionStatusComponentQueued(ComponentQueuedStatusEvent event);

    public void connectionStatusSetBandwidth(TransferBandwidthStatusEvent event);
}
