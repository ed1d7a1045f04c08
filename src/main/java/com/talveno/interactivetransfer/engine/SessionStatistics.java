package com.talveno.interactivetransfer.engine;

/**
 * Packet counters of a UDP session.
 */
public class SessionStatistics {
    public long pkts_received;
    public long pkts_rejected_dup;
    public long pkts_rejected_left;
    public long pkts_rejected_right;
    public long pkts_resent;
    public long pkts_sent;
    public int recv_window_hwm;
    public int send_window_filled_count;
}
