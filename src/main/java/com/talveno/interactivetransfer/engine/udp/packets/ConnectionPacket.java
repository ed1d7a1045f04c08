/*
 * Reads and writes the 8-byte connection header inside a DatagramBuffer by absolute index: a
 * 32-bit sequence at 0, then the type, flags, source id and target id bytes at 4 to 7, with the
 * payload starting at byte 8. The header accessors leave the buffer position alone, while the
 * payload helpers move it, and payloadLength relies on that position.
 */
package com.talveno.interactivetransfer.engine.udp.packets;

import java.nio.ByteBuffer;

public class ConnectionPacket
{
    public static final int HEADER_LEN = 8;

    public static int sequence(DatagramBuffer pkt)
    {
        return pkt.buffer.getInt(0);
    }

    public static void sequence(DatagramBuffer pkt, int val)
    {
        pkt.buffer.putInt(0, val);
    }

    public static byte type(DatagramBuffer pkt)
    {
        return pkt.buffer.get(4);
    }

    public static void type(DatagramBuffer pkt, byte val)
    {
        pkt.buffer.put(4, val);
    }

    public static byte flags(DatagramBuffer pkt)
    {
        return pkt.buffer.get(5);
    }

    public static void flags(DatagramBuffer pkt, byte val)
    {
        pkt.buffer.put(5, val);
    }

    public static byte src_id(DatagramBuffer pkt)
    {
        return pkt.buffer.get(6);
    }

    public static void src_id(DatagramBuffer pkt, byte val)
    {
        pkt.buffer.put(6, val);
    }

    public static byte tgt_id(DatagramBuffer pkt)
    {
        return pkt.buffer.get(7);
    }

    public static void tgt_id(DatagramBuffer pkt, byte val)
    {
        pkt.buffer.put(7, val);
    }

    // return the payload length based on the position of the buffer
    public static int payloadLength(DatagramBuffer pkt)
    {
        // A position above zero means the payload start was set or reading has begun, so the
        // remaining bytes count; at position zero, a flipped 108-byte packet gives 108 - 8 = 100.
        if (pkt.buffer.position() > 0)
            return pkt.buffer.limit() - pkt.buffer.position();
        else
            return pkt.buffer.limit() - HEADER_LEN;
    }

    public static void setPayload(DatagramBuffer pkt)
    {
        pkt.buffer.position(HEADER_LEN);
    }

    public static void setPayload(DatagramBuffer pkt, ByteBuffer data, int length)
    {
        pkt.buffer.position(HEADER_LEN);
        // Copies through data.array(), so data must be a heap buffer; data's position then moves
        // past the copied bytes.
        pkt.buffer.put(data.array(), data.position(), length);
        data.position(data.position() + length);
    }

    public static void getPayload(DatagramBuffer pkt, ByteBuffer data, int length)
    {
        if (pkt.buffer.position() == 0)
            pkt.buffer.position(HEADER_LEN);

        pkt.buffer.get(data.array(), data.position(), length);
        data.position(data.position() + length);
    }
}
