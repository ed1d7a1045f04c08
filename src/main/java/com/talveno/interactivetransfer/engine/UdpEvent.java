/*
 * Carries a set of UDP transfer counters as an event whose source is the given engine; the
 * counters are read through getters and, having no setters, can only be filled by code in the same
 * package.
 */
package com.talveno.interactivetransfer.engine;

import java.util.EventObject;

public class UdpEvent extends EventObject {

    static final long serialVersionUID = 0L;

    long packetsSent;
    long packetsResent;
    long packetsReceived;
    long packetsRejectedDuplicated;
    long packetsRejectedLeft;
    long packetsRejectedRight;
    int sendWindowFilledCount;

    /**
     * The connection argument is not stored, and every counter starts at zero.
     */
    public UdpEvent(TransferEngine engine, UdpConnection connection) {
        super(engine);
    }

    public long getPacketsSent() {
        return packetsSent;
    }

    public long getPacketsReceived() {
        return packetsReceived;
    }

    public long getPacketsRejectedDuplicated() { return packetsRejectedDuplicated; }

    public long getPacketsRejectedLeft() {
        return packetsRejectedLeft;
    }

    public long getPacketsRejectedRight() {
        return packetsRejectedRight;
    }

    public long getPacketsResent() {
        return packetsResent;
    }

    public int getSendWindowFilledCount() { return sendWindowFilledCount; }
}
