/*
 * Transport packet codes 0x80 to 0x86, each with the minimum byte length checkPacket requires. The
 * NAK minimum of 4 covers only its header. code(short) expects the byte already masked to 0-255
 * and returns null for an unknown code.
 */
package com.talveno.interactivetransfer.engine.udp.packets;

public enum TransportType
{
    CONNECT(0x80, 24 + TransportConnect.HOSTNAME_SZ * 2),
    ACK(0x81, 20),
    NAK(0x82, 4),
    ACK2(0x83, 8),
    KEEPALIVE(0x84, 1),
    SHUTDOWN(0x85, 1),
    RESET(0x86, 1);

    private short code;
    private int minimumSize;

    TransportType(int value, int minimumSize)
    {
        this.code = (short) value;
        this.minimumSize = minimumSize;
    }

    public static TransportType code(short val)
    {
        for (TransportType t : values())
        {
            if (t.code == val)
                return t;
        }

        return null;
    }

    public short code()
    {
        return this.code;
    }

    public int minimumSize()
    {
        return minimumSize;
    }
}
