/*
 * Connection packet types stored in header byte 4; code(byte) scans every value and returns null
 * for an unknown byte, which checkPacket rejects as invalid.
 */
package com.talveno.interactivetransfer.engine.udp.packets;

public enum PacketType
{
    CONNECT(0),
    DATA(1),
    SHUTDOWN(2),
    RESET(3);

    private byte code;

    PacketType(int value)
    {
        this.code = (byte) value;
    }

    public static PacketType code(byte val)
    {
        for (PacketType t : values())
        {
            if (t.code == val)
                return t;
        }

        return null;
    }

    public byte code()
    {
        return this.code;
    }
}
