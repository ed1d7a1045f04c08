package com.talveno.interactivetransfer.engine.elements;

import com.talveno.interactivetransfer.engine.Stream;
import com.talveno.interactivetransfer.engine.udp.AcknowledgeFeedback;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A unit on a data stream: [type u8][stream id u8][payload length u32, big-endian][payload].
 */
public class DataElement
{
    public enum ElementType
    {
        FILE_DATA,
        STREAM_COMPLETE
    }

    public static final int HEADER_LENGTH = 6;

    private ElementType type;
    private byte streamId;
    private ByteBuffer data;

    public DataElement(ElementType type, byte streamId, ByteBuffer data)
    {
        this.type = type;
        this.streamId = streamId;
        this.data = data;
    }

    public DataElement(ElementType type, byte streamId)
    {
        this(type, streamId, ByteBuffer.allocate(0));
    }

    protected ByteBuffer getData()
    {
        return data.duplicate();
    }

    public String getStringData()
    {
        return StandardCharsets.UTF_8.decode(data.duplicate()).toString();
    }

    public void setStringData(String value)
    {
        data = ByteBuffer.wrap(value.getBytes(StandardCharsets.UTF_8));
    }

    private ByteBuffer toBuffer()
    {
        ByteBuffer payload = data.duplicate();
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + payload.remaining());
        buffer.put((byte) type.ordinal()).put(streamId).putInt(payload.remaining()).put(payload);
        buffer.flip();
        return buffer;
    }

    public void write(Stream stream) throws Exception
    {
        stream.put(toBuffer());
    }

    /**
     * Writes the element; the feedback is told the bytes sent, header included.
     */
    public void write(Stream stream, AcknowledgeFeedback feedback) throws Exception
    {
        stream.put(toBuffer(), feedback);
    }

    /**
     * Reads the next element from the stream.
     */
    public static DataElement read(Stream stream) throws Exception
    {
        ByteBuffer header = ByteBuffer.wrap(readFully(stream, HEADER_LENGTH));
        int code = header.get() & 0xff;
        byte streamId = header.get();
        int length = header.getInt();
        if (code >= ElementType.values().length || length < 0)
            throw new IOException("Invalid data element: type " + code + " length " + length);
        ByteBuffer payload = ByteBuffer.wrap(readFully(stream, length));
        switch (ElementType.values()[code])
        {
            case FILE_DATA:
                return new FileData(streamId, payload);
            default:
                return new StreamComplete(streamId, payload);
        }
    }

    /**
     * Stream.get returns either a copy of the bytes asked for or the stream's own buffer with at
     * most that many bytes; reading from the returned buffer consumes them.
     */
    private static byte[] readFully(Stream stream, int length) throws Exception
    {
        byte[] bytes = new byte[length];
        int done = 0;
        while (done < length)
        {
            ByteBuffer buffer = stream.get(length - done);
            int n = Math.min(buffer.remaining(), length - done);
            buffer.get(bytes, done, n);
            done += n;
        }
        return bytes;
    }
}
