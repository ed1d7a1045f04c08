/*
 * Holds counts of received and sent packets, set once at construction (received first, then sent)
 * and only read afterwards.
 */
package com.talveno.interactivetransfer.engine.udp;

public class ConnectionStatistics
{
    private long packetsReceived;
    private long packetsSent;

    public ConnectionStatistics(long rxd, long txd)
    {
        this.packetsReceived = rxd;
        this.packetsSent = txd;
    }

    public long getPacketsReceived()
    {
        return packetsReceived;
    }

    public long getPacketsSent()
    {
        return packetsSent;
    }
}
