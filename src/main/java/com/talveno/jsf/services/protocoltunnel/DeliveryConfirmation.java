package com.talveno.jsf.services.protocoltunnel;

/**
 * An object implementing this interface will be called when a
 * Delivery Confirmation is received on this side of the connection
 *
 */
public interface DeliveryConfirmation {
    
	/**
     * Let the interested party know that delivery of the packet
     * with this sequence number has been confirmed by the peer.
     * @param sequence the packet sequence number confirmed
     */
    public void deliveryConfirmed(int sequence);

}
