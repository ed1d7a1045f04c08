/*
 * Reads and writes a transport CONNECT packet in a DatagramBuffer at the offsets of the structure
 * diagram: 24 bytes of fixed fields followed by two fixed-width host name fields. The numeric
 * accessors leave the buffer position alone, while the host name accessors move it through
 * DatagramBuffer's string helpers. src and tgt pair each name with its port, so an
 * InetSocketAddress can be stored in a packet or rebuilt from one.
 */
package com.talveno.interactivetransfer.engine.udp.packets;

import java.net.InetSocketAddress;

public class TransportConnect
{
    /**
     * Both name fields and SIZE derive from this value: 128 * 2 + 24 = 280 bytes, the same formula
     * TransportType.CONNECT uses for its minimum size.
     */
    public static int HOSTNAME_SZ = 128;
    public static int SIZE = (HOSTNAME_SZ * 2) + 24;

    /* Structure of a connect packet
     *
     *    0                   1                   2                   3
     *    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *   |     Type      |Protocol Version|      Max Payload Size        |
     *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *   |                      Initial Sequence Number                  |
     *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *   |                  Flow Window Size                             |
     *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *   |                  Available Bandwidth                          |
     *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *   |         Sequence Number       |            Flags              |
     *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *   |         Src Port              |          Tgt Port             |
     *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *   |           Source Host Name (HOSTNAME_SZ bytes)                |
     *   :                             ...                               :
     *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *   |           Target Host Name (HOSTNAME_SZ bytes)                |
     *   :                             ...                               :
     *   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *
     */

    public static byte type(DatagramBuffer pkt)
    {
        // The CONNECT code 0x80 reads back as -128 from this signed getter.
        return pkt.buffer.get(0);
    }

    public static void type(DatagramBuffer pkt, byte val)
    {
        pkt.buffer.put(0, val);
    }

    public static byte protocol_version(DatagramBuffer pkt)
    {
        return pkt.buffer.get(1);
    }

    public static void protocol_version(DatagramBuffer pkt, byte val)
    {
        pkt.buffer.put(1, val);
    }

    public static short max_payload(DatagramBuffer pkt)
    {
        // Read as a signed short, so payload sizes above 32767 come back negative.
        return pkt.buffer.getShort(2);
    }

    public static void max_payload(DatagramBuffer pkt, short val)
    {
        pkt.buffer.putShort(2, val);
    }

    public static int initial_sequence(DatagramBuffer pkt)
    {
        return pkt.buffer.getInt(4);
    }

    public static void initial_sequence(DatagramBuffer pkt, int val)
    {
        pkt.buffer.putInt(4, val);
    }

    public static int flow_window_size(DatagramBuffer pkt)
    {
        return pkt.buffer.getInt(8);
    }

    public static void flow_window_size(DatagramBuffer pkt, int val)
    {
        pkt.buffer.putInt(8, val);
    }

    public static int bandwidth(DatagramBuffer pkt)
    {
        return pkt.buffer.getInt(12);
    }

    public static void bandwidth(DatagramBuffer pkt, int val)
    {
        pkt.buffer.putInt(12, val);
    }

    public static int seq_number(DatagramBuffer pkt)
    {
        // This 16-bit sequence is separate from the 32-bit initial sequence at offset 4.
        return pkt.getUnsignedShort(16);
    }

    public static void seq_number(DatagramBuffer pkt, int val)
    {
        pkt.putUnsignedShort(16, val);
    }

    public static int flags(DatagramBuffer pkt)
    {
        return pkt.getUnsignedShort(18);
    }

    public static void flags(DatagramBuffer pkt, int val)
    {
        // Values above 65535 keep only their low 16 bits through putUnsignedShort.
        pkt.putUnsignedShort(18, val);
    }

    public static int src_port(DatagramBuffer pkt)
    {
        // Ports use the unsigned helper so values up to 65535 round-trip; a signed read would turn
        // 65535 into -1.
        return pkt.getUnsignedShort(20);
    }

    public static void src_port(DatagramBuffer pkt, int val)
    {
        pkt.putUnsignedShort(20, val);
    }

    public static int tgt_port(DatagramBuffer pkt)
    {
        return pkt.getUnsignedShort(22);
    }

    public static void tgt_port(DatagramBuffer pkt, int val)
    {
        pkt.putUnsignedShort(22, val);
    }

    public static String src_host_name(DatagramBuffer pkt)
    {
        // Each name is a fixed 128-byte field. Reading it moves the buffer position, and the
        // result ends at the first zero byte of the padding.
        return pkt.getString(24, HOSTNAME_SZ).split("\0", 2)[0];
    }

    public static void src_host_name(DatagramBuffer pkt, String val)
    {
        // Names longer than 128 characters are cut to 128 bytes, and shorter ones are zero-padded
        // to fill the field.
        pkt.putString(24, HOSTNAME_SZ, val);
    }

    public static String tgt_host_name(DatagramBuffer pkt)
    {
        // The target field starts right after the source field, at 24 + 128 = 152.
        return pkt.getString(24 + HOSTNAME_SZ, HOSTNAME_SZ).split("\0", 2)[0];
    }

    public static void tgt_host_name(DatagramBuffer pkt, String val)
    {
        pkt.putString(24 + HOSTNAME_SZ, HOSTNAME_SZ, val);
    }

    public static InetSocketAddress src(DatagramBuffer pkt)
    {
        // Builds the address from the stored name, without its zero padding. Constructing
        // InetSocketAddress from a host name attempts to resolve it.
        return new InetSocketAddress(src_host_name(pkt), src_port(pkt));
    }

    public static void src(DatagramBuffer pkt, InetSocketAddress addr)
    {
        // Stores the result of getHostName, which may trigger a reverse lookup when the address
        // was built from a literal IP, so the peer rebuilds the address from a name rather than
        // the raw IP.
        src_host_name(pkt, addr.getHostName());
        src_port(pkt, addr.getPort());
    }

    public static InetSocketAddress tgt(DatagramBuffer pkt)
    {
        // Works like src, but reads the name field at offset 152 and the port at offset 22.
        return new InetSocketAddress(tgt_host_name(pkt), tgt_port(pkt));
    }

    public static void tgt(DatagramBuffer pkt, InetSocketAddress addr)
    {
        tgt_host_name(pkt, addr.getHostName());
        tgt_port(pkt, addr.getPort());
    }
}
