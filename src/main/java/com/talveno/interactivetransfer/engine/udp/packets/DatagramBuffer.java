/*
 * Holds one datagram in a direct ByteBuffer along with its send state: successful writes since
 * reset, the time of the last read or write, an acknowledged flag and an optional acknowledgement
 * callback. The sign of the first byte separates connection packets (top bit clear) from transport
 * packets (codes 0x80 and up). read fills and validates the buffer from a channel, the
 * ConnectionPacket and Transport* helpers reach fields by absolute index, and write sends the
 * packet, flipping it first if it was just filled.
 */
package com.talveno.interactivetransfer.engine.udp.packets;

import com.talveno.interactivetransfer.engine.UdpSession;
import com.talveno.interactivetransfer.engine.udp.AcknowledgeFeedback;
import com.talveno.interactivetransfer.engine.udp.exceptions.InvalidPacketException;
import com.talveno.interactivetransfer.engine.udp.exceptions.PacketResentCountExceededException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

public class DatagramBuffer
{
    private static class Callback
    {
        private int id;
        private int amount;
        private AcknowledgeFeedback callback;

        public Callback(int id, int amt, AcknowledgeFeedback cb)
        {
            this.id = id;
            this.amount = amt;
            this.callback = cb;
        }

        public void trigger()
        {
            this.callback.acknowledged(this.id, this.amount);
        }
    }

    ByteBuffer buffer;
    Callback callback;
    /**
     * Microseconds from System.nanoTime at the last successful read or write, meaningful only as a
     * difference between two readings.
     */
    long sentReadAtTime;

    public String owner;
    /**
     * Successful writes since the last reset or rewind, which write checks against
     * UdpSession.MAX_SEND_COUNT.
     */
    int timeToLive;
    boolean acked;

    public DatagramBuffer(UdpSession session)
    {
        this.buffer = ByteBuffer.allocateDirect(session.getCurrentPayloadSize() + ConnectionPacket.HEADER_LEN);
        this.callback = null;
    }

    public DatagramBuffer(UdpSession session, TransportType type)
    {
        int size = type.minimumSize();
        // A NAK gets room for a full payload of entries, while every other type gets exactly its
        // minimum size.
        if (type == TransportType.NAK)
            size = session.getCurrentPayloadSize() + ConnectionPacket.HEADER_LEN;

        this.buffer = ByteBuffer.allocateDirect(size);
        this.buffer.put(0, (byte) type.code());

        // and initialize to the requisite length
        this.buffer.position(size);
        this.callback = null;
    }

    public void release()
    {
        this.buffer = null;
    }

    public int getCurrentPayloadSize()
    {
        return this.buffer.capacity();
    }

    public void reset()
    {
        this.buffer.clear();

        // A pending callback fires once on reset and is then dropped, so reusing the buffer cannot
        // report it twice.
        if (this.callback != null)
        {
            this.callback.trigger();
            this.callback = null;
        }

        timeToLive = 0;
        acked = false;
    }

    public void rewind()
    {
        // Keeps the contents and limit but restarts the send count, which gives the same packet a
        // fresh resend allowance.
        timeToLive = 0;
        this.buffer.rewind();
    }

    public boolean isAcked()
    {
        return acked;
    }

    public void doAck(boolean isAcked)
    {
        acked = isAcked;
    }

    public int length()
    {
        return this.buffer.limit();
    }

    public boolean isEmpty()
    {
        return this.buffer.limit() == 0;
    }

    public int read(DatagramChannel chn) throws IOException
    {
        buffer.clear();

        // read and check the packet
        int read = chn.read(buffer);
        // Only a positive read is timestamped, flipped and validated; on zero the buffer stays
        // cleared, so its limit remains the capacity.
        if (read > 0)
        {
            sentReadAtTime = System.nanoTime() / 1000;

            buffer.flip();
            checkPacket();
        }

        return read;
    }

    public int write(DatagramChannel chn) throws IOException
    {
        // With a MAX_SEND_COUNT of N, N + 1 writes succeed and the next attempt throws before
        // sending.
        if (timeToLive > UdpSession.MAX_SEND_COUNT)
            throw new PacketResentCountExceededException();

        // A position above zero means the buffer was just filled, so flip sets the limit there; a
        // buffer at position 0, as after rewind, is resent as it stands.
        if (this.buffer.position() > 0)
            buffer.flip();

        int sent = chn.write(buffer);
        if (sent > 0)
        {
            sentReadAtTime = System.nanoTime() / 1000;
            timeToLive++;
        }

        return sent;
    }

    public boolean isTransportPacket()
    {
        return (this.buffer.get(0) < 0);
    }

    public boolean isConnectionPacket()
    {
        return (this.buffer.get(0) >= 0);
    }

    public TransportType transportType() throws InvalidPacketException
    {
        this.buffer.position(0);
        // Masks to 0-255 to match TransportType's unsigned codes, and leaves the position at 1.
        short code = (short) (buffer.get() & 0xFF);

        return TransportType.code(code);
    }

    public PacketType packetType()
    {
        if (! isConnectionPacket())
            return null;

        return PacketType.code(ConnectionPacket.type(this));
    }

    int getUnsignedShort(int idx)
    {
        // Masks the signed short so 0xFFFF reads as 65535, not -1.
        return this.buffer.getShort(idx) & 0x0000FFFF;
    }

    void putUnsignedShort(int idx, int val)
    {
        this.buffer.putShort(idx, (short) val);
    }

    String getString(int idx, int len)
    {
        byte[] body = new byte[len];
        this.buffer.position(idx);
        this.buffer.get(body);

        return new String(body);
    }

    void putString(int idx, int len, String str)
    {
        int limit = str.length();
        if (limit > len)
            limit = len;

        byte[] body;

        try
        {
            body = str.substring(0, limit).getBytes("US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            return;
        }

        this.buffer.position(idx);
        this.buffer.put(body);

        // If the string is shorter than the length, padd with zeros
        if (str.length() < len)
        {
            // Zero-fills the rest of the field, so a 10-character name in a 128-byte field gets
            // 118 padding bytes, while an over-long name is cut and gets no padding.
            byte[] padding = new byte[len - str.length()];
            Arrays.fill(padding, 0, padding.length, (byte) 0);
            this.buffer.put(padding);
        }
    }

    /**
     * Connection packets need the full 8-byte header and a known PacketType. Transport packets
     * need a known code and at least that type's minimum size, and a NAK also needs four bytes per
     * claimed entry, so 5 entries need 4 + 20 = 24 bytes.
     */
    private void checkPacket() throws IOException
    {
        boolean isConnectionPacket = isConnectionPacket();
        if (isConnectionPacket)
        {
            if (buffer.limit() < ConnectionPacket.HEADER_LEN)
                throw new InvalidPacketException("Buffer limit < " + ConnectionPacket.HEADER_LEN);

            if (PacketType.code(ConnectionPacket.type(this)) == null)
                throw new InvalidPacketException("Unknown packet type: " + ConnectionPacket.type(this));

        }
        else
        {
            short code = (short) (this.buffer.get(0) & 0xFF);
            TransportType tt = TransportType.code(code);

            if (tt == null)
                throw new InvalidPacketException("Unknown transport type: " + code);

            // check limits
            if (buffer.limit() < tt.minimumSize())
                throw new InvalidPacketException("Limit " + buffer.limit() + " < " + tt.minimumSize());

            if (tt == TransportType.NAK)
            {
                int count = TransportNak.entry_count(this);
                // The count is a signed short, so counts of 32768 or more read as negative and are
                // rejected.
                if (count < 0)
                    throw new InvalidPacketException("Invalid NAK entry count: " + count);

                int required = tt.minimumSize() + (count * 4);
                if (buffer.limit() < required)
                    throw new InvalidPacketException("Limit " + buffer.limit() + " < " + required);
            }
        }
    }

    public void setAcknowledgement(int id, int amt, AcknowledgeFeedback callback)
    {
        this.callback = new Callback(id, amt, callback);
    }

    public void trigger()
    {
        // Fires without clearing the callback, so a later reset reports the same id and amount
        // again.
        if (this.callback != null)
            this.callback.trigger();
    }

    public long getReadAtTime()
    {
        return sentReadAtTime;
    }
}
