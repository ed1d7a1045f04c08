/*
 * Encodes a NAK as a type byte at 0, a signed 16-bit entry count at 2 and that many 32-bit
 * sequence numbers from offset 4.
 */
package com.talveno.interactivetransfer.engine.udp.packets;

import java.nio.IntBuffer;

public class TransportNak
{
    public static byte type(DatagramBuffer pkt)
    {
        return pkt.buffer.get(0);
    }

    public static void type(DatagramBuffer pkt, byte val)
    {
        pkt.buffer.put(0, val);
    }

    public static short entry_count(DatagramBuffer pkt)
    {
        return pkt.buffer.getShort(2);
    }

    public static void entry_count(DatagramBuffer pkt, int val)
    {
        pkt.buffer.putShort(2, (short) val);
    }

    public static int[] sequences(DatagramBuffer pkt)
    {
        // The int view starts at byte 4 and uses the buffer's byte order; the byte position is
        // left at 4.
        int[] nums = new int[entry_count(pkt)];

        pkt.buffer.position(4);
        IntBuffer buffer = pkt.buffer.asIntBuffer();
        buffer.get(nums);

        return nums;
    }

    public static void sequences(DatagramBuffer pkt, int[] nums)
    {
        pkt.rewind();
        pkt.buffer.limit(pkt.buffer.capacity());

        entry_count(pkt, nums.length);
        pkt.buffer.position(4);

        IntBuffer buffer = pkt.buffer.asIntBuffer();
        buffer.limit(buffer.capacity());
        buffer.put(nums);

        // Trims position and limit to 4 + 4n, so 3 entries make a 16-byte packet that write flips
        // to the same length.
        pkt.buffer.position((nums.length * 4) + 4);
        pkt.buffer.limit((nums.length * 4) + 4);
    }
}
