/*
 * Accessors for an 8-byte ACK2 transport packet: the type at 0, an unsigned 16-bit ack sequence at
 * 2 and a 32-bit next connection sequence at 4, all by absolute index.
 */
package com.talveno.interactivetransfer.engine.udp.packets;

public class TransportAck2
{
    public static int HOSTNAME_SZ = 128;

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
        return pkt.getUnsignedShort(2);
    }

    public static void ack_seq(DatagramBuffer pkt, int val)
    {
        pkt.putUnsignedShort(2, val);
    }

    public static int next_cnct_seq(DatagramBuffer pkt)
    {
        return pkt.buffer.getInt(4);
    }

    public static void next_cnct_seq(DatagramBuffer pkt, int val)
    {
        pkt.buffer.putInt(4, val);
    }
}
