/*
 * Stores, for one stream id, the amount sent as a stream-complete element, keeping the number as
 * decimal text in the element's string data instead of binary.
 */
package com.talveno.interactivetransfer.engine.elements;

import com.talveno.interactivetransfer.engine.Stream;

import java.nio.ByteBuffer;

public class StreamComplete extends DataElement
{
    public static void write(Stream stream, byte streamId, int amountSent) throws Exception
    {
        StreamComplete complete = new StreamComplete(streamId, amountSent);

        complete.write(stream);
    }

    StreamComplete(byte streamId, ByteBuffer data)
    {
        super(ElementType.STREAM_COMPLETE, streamId, data);
    }

    public StreamComplete(byte streamId, int amountSent)
    {
        super(ElementType.STREAM_COMPLETE, streamId);

        setAmountSent(amountSent);
    }

    public int getAmountSent()
    {
        // Parses that text back, so string data that is not a decimal integer makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getStringData());
    }

    public void setAmountSent(int sent)
    {
        setStringData(Integer.toString(sent));
    }
}
