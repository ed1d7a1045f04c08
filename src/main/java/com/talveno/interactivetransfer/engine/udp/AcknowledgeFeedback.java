/*
 * DatagramBuffer calls acknowledged with the packet id and amount it stored.
 */
package com.talveno.interactivetransfer.engine.udp;

public interface AcknowledgeFeedback
{
    public int getSendNumber();
    public void acknowledged(int packetId, int amountSent);
}
