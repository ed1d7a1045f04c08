package com.talveno.interactivetransfer.engine.elements;

import java.nio.ByteBuffer;

/**
 * A piece of a file: payload [file sequence u32][offset u64][bytes].
 */
public class FileData extends DataElement
{
    /**
     * Bytes on the wire besides the file bytes.
     */
    public static final int OVERHEAD = HEADER_LENGTH + 12;

    FileData(byte streamId, ByteBuffer data)
    {
        super(ElementType.FILE_DATA, streamId, data);
    }

    public FileData(byte streamId, int sequence, long offset, byte[] bytes, int length)
    {
        super(ElementType.FILE_DATA, streamId, ByteBuffer.allocate(12 + length).putInt(sequence).putLong(offset).put(bytes, 0, length).flip());
    }

    public int getSequence()
    {
        return getData().getInt(0);
    }

    public long getOffset()
    {
        return getData().getLong(4);
    }

    /**
     * @return the file bytes
     */
    public ByteBuffer getBytes()
    {
        ByteBuffer bytes = getData();
        bytes.position(bytes.position() + 12);
        return bytes.slice();
    }
}
