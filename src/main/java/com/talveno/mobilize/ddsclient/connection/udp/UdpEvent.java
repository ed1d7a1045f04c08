package com.talveno.mobilize.ddsclient.connection.udp;

import com.talveno.interactivetransfer.engine.UdpConnection;

/**
 * The Udp event class
 *
 */
public class UdpEvent
{
    static final long serialVersionUID = 0L;

    /**
     * All counters start at zero, and the constructor does not keep the connection it receives.
     * The fields are package-private, so only code in this package sets them. The getters return
     * the last stored value without locking.
     */
    long packetsSent;
    long packetsResent;
    long packetsReceived;
    long packetsRejectedDuplicated;
    long packetsRejectedLeft;
    long packetsRejectedRight;
    int sendWindowFilledCount;


    /**
     * Construct the UDP event instance.
     *
     * @param connection the UDP connection where the event takes place.
     */
    public UdpEvent(UdpConnection connection)
    {
    }

    /**
     * Gets the number of packets sent on this connection.
     *
     * @return the number of packets sent on this connection.
     */
    public long getPacketsSent()
    {
        return packetsSent;
    }

    /**
     * Gets the number of packets received on this connection.
     *
     * @return the number of packets received on this connection.
     */
    public long getPacketsReceived()
    {
        return packetsReceived;
    }

    /**
     * Gets the number of packets rejected because of duplication.
     *
     * @return the number of packets rejected because of duplication.
     */
    public long getPacketsRejectedDuplicated()
    {
        return packetsRejectedDuplicated;
    }

    /**
     * Gets the number of packets rejected that are out of window left bound.
     *
     * @return the number of packets rejected that are out of window left bound.
     */
    public long getPacketsRejectedLeft()
    {
        return packetsRejectedLeft;
    }

    /**
     * Gets the number of packets rejected that are out of window right bound.
     *
     * @return the number of packets rejected that are out of window right bound.
     */
    public long getPacketsRejectedRight()
    {
        return packetsRejectedRight;
    }

    /**
     * Gets the number of packets resent on this connection.
     *
     * @return the number of packets resent on this connection.
     */
    public long getPacketsResent()
    {
        return packetsResent;
    }

    /**
     * Gets the number of times the send window is filled and full data are
     * sent.
     *
     * @return the number of times the send window is filled and full data are
     *         sent.
     */
    public int getSendWindowFilledCount()
    {
        // Held as an int, unlike the long packet counters above.
        return sendWindowFilledCount;
    }
}
