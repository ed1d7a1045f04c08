/*
 * Accessors for a transport ACK laid out in a DatagramBuffer by absolute index: a type byte at 0
 * and an unsigned 16-bit ack sequence at 2. The 32-bit sequence, round-trip time, window size and
 * bandwidth follow at 4, 8, 12 and 16, filling the 20-byte ACK minimum. None of them move the
 * buffer position.
 */
package com.talveno.interactivetransfer.engine.udp.packets;

public class TransportAck
{
    public static byte type(DatagramBuffer pkt)
    {
        return pkt.buffer.get(0);
    }

    public static void type(DatagramBuffer pkt, byte val)
    {
        pkt.buffer.put(0, val);
    }

    public static int ack_seq(DatagramBuffer pkt)
    {
        // Read unsigned, so values run from 0 to 65535, and larger values passed to the setter
        // keep only their low 16 bits.
        return pkt.getUnsignedShort(2);
    }

    public static void ack_seq(DatagramBuffer pkt, int val)
    {
        pkt.putUnsignedShort(2, val);
    }

    public static int cpkt_sequence(DatagramBuffer pkt)
    {
        return pkt.buffer.getInt(4);
    }

    public static void cpkt_sequence(DatagramBuffer pkt, int val)
    {
        pkt.buffer.putInt(4, val);
    }

    public static int round_trip_time(DatagramBuffer pkt)
    {
        return pkt.buffer.getInt(8);
    }

    public static void round_trip_time(DatagramBuffer pkt, int val)
    {
        pkt.buffer.putInt(8, val);
    }

    public static int window_size(DatagramBuffer pkt)
    {
        return pkt.buffer.getInt(12);
    }

    public static void window_size(DatagramBuffer pkt, int val)
    {
        pkt.buffer.putInt(12, val);
    }

    public static int bandwidth(DatagramBuffer pkt)
    {
        return pkt.buffer.getInt(16);
    }

    public static void bandwidth(DatagramBuffer pkt, int val)
    {
        pkt.buffer.putInt(16, val);
    }
}
