package com.talveno.jsf.services.protocoltunnel;

import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.PrivateError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Blocking stream-style reads and writes over a non-blocking channel, using one selector for reads
 * and one for writes so each can wait alone.
 */
public class AcceptedConnection
{

    /**
     * Defines the receive buffer size
     */
    public static final int DEFAULT_BUFFER_SIZE = 256 * 1024;

    private SocketChannel		socketChannel;

    private Selector			readSelector;
    private Selector			writeSelector;

    private SelectionKey		readSelectionKey;
    private SelectionKey		writeSelectionKey;
    /**
     * Between calls this buffer is always in read mode: position to limit holds bytes received but
     * not yet consumed.
     */
    private ByteBuffer 			receiveBuffer;
    private InetAddress 		remoteAddress;

    private int					localport;
    private int					remoteport;

    private InputStream			inputStreamHelper;
    private OutputStream		outputStreamHelper;

    /**
     * Constructor
     * @param socketChannel socketChannel
     * @throws IOException IOException
     */
    public AcceptedConnection(SocketChannel socketChannel) throws IOException
    {
        this.socketChannel = socketChannel;
        receiveBuffer = ByteBuffer.allocateDirect(DEFAULT_BUFFER_SIZE);
        localport = socketChannel.socket().getLocalPort();
        remoteport = socketChannel.socket().getPort();
        remoteAddress = socketChannel.socket().getInetAddress();
        int s = 0;
        Socket sock = socketChannel.socket();
        s = sock.getReceiveBufferSize();
        // Doubles the OS buffer until 16 MiB or until the OS stops honouring the request, e.g. 64
        // KiB reaches 16 MiB after 8 doublings.
        while (s < 16 * 1024 * 1024)
        {
            s *= 2;
            sock.setReceiveBufferSize(s);
            if (s != sock.getReceiveBufferSize())
            {
                break;
            }
        }
        s = sock.getSendBufferSize();
        while (s < 16 * 1024 * 1024)
        {
            s *= 2;
            sock.setSendBufferSize(s);
            if (s != sock.getSendBufferSize())
            {
                break;
            }
        }

        try
        {
            // Must precede register below, which rejects a channel still in blocking mode.
            this.socketChannel.configureBlocking(false);
        }
        catch (IOException ex)
        {
            EventService.publishEvent(PrivateError.class, "Cannot set blocking mode", this, this.socketChannel, ex);
        }

        readSelector = Selector.open();
        writeSelector = Selector.open();

        readSelectionKey = socketChannel.register(readSelector, SelectionKey.OP_READ);
        writeSelectionKey = socketChannel.register(writeSelector, SelectionKey.OP_WRITE);

        // Flips the empty buffer to read mode with limit 0, so the first read sees nothing
        // buffered and fills from the socket.
        receiveBuffer.flip();
    }

    /**
     * Closes the accepted connection
     */
    public void close()
    {
        // Keys are cancelled before their selectors close; each step swallows its IOException so
        // the later steps still run.
        if(readSelectionKey != null) {
            readSelectionKey.cancel();
        }

        if(writeSelectionKey != null) {
            writeSelectionKey.cancel();
        }

        if (readSelector != null)
        {
            try {
                readSelector.close();
            } catch (IOException discard) {
            }
        }

        if (writeSelector != null)
        {
            try {
                writeSelector.close();
            } catch (IOException discard) {
            }
        }

        try {
            socketChannel.close();
        } catch (IOException discard) {
        }

    }

    /**
     * Returns input stream for reads on accepted connection
     *
     * @return InputStream
     */
    public InputStream getInputStream()
    {
        if (inputStreamHelper == null)
        {
            // Wraps this connection; mark records up to the mark limit of the bytes read next and
            // reset replays them before reading the socket again.
            inputStreamHelper = new InputStream()
            {

                private byte[]	markedRead;
                private int		markPosition;
                private boolean	marking;

                @Override
                public int available()
                {
                    int available = 0;
                    if (!marking && markedRead != null && markPosition < markedRead.length)
                    {
                        // Replayed bytes count as available only after reset, while not marking.
                        available += markedRead.length - markPosition;
                    }
                    available += AcceptedConnection.this.available();
                    return available;
                }

                @Override
                public int read() throws IOException
                {
                    if (marking)
                    {
                        int b = AcceptedConnection.this.read();
                        // Bytes read beyond the mark limit are passed on but not recorded, so
                        // reset cannot replay them; end of stream is not recorded either.
                        if (b != -1 && markPosition < markedRead.length)
                        {
                            markedRead[markPosition++] = (byte) b;
                        }
                        return b;
                    }
                    else if (markedRead != null)
                    {
                        if (markPosition < markedRead.length)
                        {
                            return markedRead[markPosition++] & 0xFF;
                        }
                        markedRead = null;
                        markPosition = 0;
                    }
                    return AcceptedConnection.this.read();
                }

                @Override
                public void mark(int limit)
                {
                    markedRead = new byte[limit];
                    markPosition = 0;
                    marking = true;
                }

                @Override
                public void reset()
                {
                    if (marking)
                    {
                        // Only the bytes read since mark are replayed.
                        markedRead = Arrays.copyOf(markedRead, markPosition);
                    }
                    markPosition = 0;
                    marking = false;
                }

            };
        }
        return inputStreamHelper;
    }

    /**
     * Returns output stream for writes on accepted connection
     * @return OutputStream
     */
    public OutputStream getOutputStream()
    {
        if (outputStreamHelper == null)
        {
            outputStreamHelper = new OutputStream()
            {
                @Override
                public void write(int b) throws IOException
                {
                    AcceptedConnection.this.write(b);
                }

                @Override
                public void write(byte[] buffer, int offset, int length) throws IOException
                {
                    AcceptedConnection.this.write(buffer, offset, length);
                }

            };
        }
        return outputStreamHelper;
    }

    /**
     * Returns the receiver buffer for this connection
     * @return ByteBuffer
     */
    public ByteBuffer getBuffer()
    {
        return receiveBuffer;
    }

    /**
     * Sets the receiver buffer for this connection
     * @param receiver receiver
     */
    public void setBuffer(ByteBuffer receiver)
    {
        this.receiveBuffer = receiver;
    }

    /**
     * Reads from the socket only when nothing is buffered; returns -1 if waiting for readiness
     * fails, and may return 0.
     */
    private int readMore() throws IOException
    {
        if (receiveBuffer.remaining() != 0)
        {
            return receiveBuffer.remaining();
        }
        receiveBuffer.clear();
        try
        {
            waitForReadReady();
        }
        catch (Throwable t)
        {
            receiveBuffer.flip();
            return -1;
        }
        int read;
        try
        {
            read = socketChannel.read(receiveBuffer);
        }
        finally
        {
            receiveBuffer.flip();
        }
        return read;
    }

    private void waitForReadReady() throws ClosedChannelException {
        try {
            readSelector.select();

            Iterator<SelectionKey> iterator = readSelector.selectedKeys().iterator();
            while (iterator.hasNext()) {
                // Clearing the selected-key set keeps the next select from seeing a stale key.
                iterator.next();
                iterator.remove();
            }
        } catch (ClosedSelectorException e) {
            // close() closed the selector, before or during the wait
            throw new ClosedChannelException();
        } catch(IOException e) {
            //ignore
        }
    }

    /**
     * Returns the number of available bytes in receiver buffer and non-blocking read
     *
     * @return int
     */
    public int available()
    {
        if (receiveBuffer.hasRemaining())
        {
            return receiveBuffer.remaining();
        }
        int avail = 0;
        try
        {
            // Non-blocking: with no data ready, avail stays 0; otherwise it becomes the buffered
            // byte count from readMore, or -1 at end of stream.
            avail = readSelector.selectNow();

            Iterator<SelectionKey> iterator = readSelector.selectedKeys().iterator();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }

            if (avail != 0) {
                avail = readMore();
            }
        }
        catch (IOException ioEx)
        {
            //ignore
        }
        return avail;
    }

    /**
     * Peeks at the next byte in the receiver buffer
     * @return int
     * @throws IOException IOException
     */
    public int peek() throws IOException
    {
        if (ensureReadCapacity(1) == -1)
        {
            return -1;
        }
        int position = receiveBuffer.position();
        // Absolute get, so the position does not move; unsigned, as read() returns it.
        return receiveBuffer.get(position) & 0xFF;
    }

    /**
     * Return a buffer with the specified length, all buffers are taken from the
     * receiver, so changes to the retrieved buffer will be visible also in receiver
     *
     * @param length length
     * @return ByteBuffer
     * @throws IOException IOException
     */
    public ByteBuffer slice(int length) throws IOException
    {
            if (ensureReadCapacity(length) == -1)
            {
                     return null;
             }
             // The slice shares content with the receive buffer and is valid only until the next
             // socket read, since compact moves buffered bytes to the front.
             ByteBuffer slice = receiveBuffer.slice();
             slice.limit(length);
             receiveBuffer.position(receiveBuffer.position() + length);
             return slice;
    }

    /**
     * Peeks at a buffer with the specified length, all buffers are taken from the
     * receiver, so changes to the retrieved buffer will be visible also in receiver
     *
     * @param length length
     * @return ByteBuffer
     * @throws IOException IOException
     */
    public ByteBuffer peek(int length) throws IOException
    {
        if (ensureReadCapacity(length) == -1)
        {
                  return null;
          }
          ByteBuffer slice = receiveBuffer.slice();
          slice.limit(length);
          return slice;
    }

    /**
     * Blocks until at least length bytes are buffered, or returns -1 on end of stream or a closed
     * channel; length must not exceed the buffer capacity (256 KiB by default) or the loop cannot
     * finish.
     */
    protected int ensureReadCapacity(int length) throws IOException
    {
        while (receiveBuffer.remaining() < length)
        {
            // Compact keeps unread bytes and switches to write mode; flip restores read mode after
            // the socket read.
            receiveBuffer.compact();
            int read;
            try
            {
                waitForReadReady();
                read = socketChannel.read(receiveBuffer);
            }
            catch (ClosedChannelException ceEx)
            {
                return -1;
            }
            finally
            {
                receiveBuffer.flip();
            }
            if (read == -1)
            {
                return -1;
            }
        }

        return receiveBuffer.remaining();
    }

    /**
     * Read the next available byte from the accepted connection
     *
     * @return	int
     * @throws IOException IOException
     */
    public int read() throws IOException
    {
        while (receiveBuffer.remaining() == 0)
        {
            if (readMore() == -1)
            {
                return -1;
            }
        }
        return receiveBuffer.get() & 0xFF;
    }

    /**
     * Reads the available bytes from the accepted connection
     *
     * @param dst  dst
     * @return int
     * @throws IOException IOException
     */
    public int read(byte[] dst) throws IOException
    {
        return read(dst, 0, dst.length);
    }

    /**
     * Reads the available bytes from the accepted connection
     *
     * @param dst dst
     * @param offset offset
     * @param length length
     * @return int
     * @throws IOException IOException
     */
    public int read(byte[] dst, int offset, int length) throws IOException
    {
        if (receiveBuffer.remaining() == 0)
        {
            readMore();
        }
        // Waits until the full length is buffered, so a successful call returns exactly length; if
        // the stream ends first, it returns -1 and leaves the bytes that came buffered.
        if (ensureReadCapacity(length) == -1)
        {
            return -1;
        }
        int start = receiveBuffer.position();
        receiveBuffer.get(dst, offset, length);
        return receiveBuffer.position() - start;
    }

    /**
     * Reads a String (line) from the receiver
     *
     * @return	String
     * @throws IOException	IOException
     */
    public String readLine() throws IOException
    {
        int position = receiveBuffer.position();
        int remaining = receiveBuffer.remaining();
        if (remaining == 0)
        {
            if (readMore() != -1){
                return readLine();
            }
            return null;
        }
        // Copies at most 4096 buffered bytes and scans them for a newline; index ends just past
        // it.
        byte[] holding = new byte[Math.min(remaining, 4096)];
        receiveBuffer.get(holding);
        int index = 0;
        boolean found = false;
        while (index < holding.length && !(found = holding[index++] == '\n'));
        // A 4096-byte block holding no newline yields null and stays buffered.
        if (!found && holding.length == 4096)
        {
            receiveBuffer.position(position);
            return null;
        }
        if (!found)
        {
            // The line is split across reads: keep its start buffered and wait for more bytes.
            receiveBuffer.position(position);
            if (ensureReadCapacity(remaining + 1) == -1)
            {
                return null;
            }
            return readLine();
        }
        // Consumes only up to the newline; e.g. buffered "OK\r\nabc" gives index 4, returns "OK"
        // after trim, and leaves "abc" buffered.
        receiveBuffer.position(index + position);
        String response = new String(holding, 0, index);
        response = response.trim();
        return response;
    }


    /**
     * Writes a single byte to the writer
     * @param b b
     * @return int
     * @throws IOException IOException
     */
    public int write(int b) throws IOException
    {
        return write(new byte[] { (byte) b });
    }

    /**
     * Writes the set of bytes to the accepted connection
     * @param b b
     * @return int
     * @throws IOException IOException
     */
    public int write(byte[] b) throws IOException
    {
        return write(b, 0, b.length);
    }

    /**
     * Writes the set of bytes to the accepted connection with offset and length
     *
     * @param b b
     * @param offset offset
     * @param length length
     * @return int
     * @throws IOException IOException
     */
    public int write(byte[] b, int offset, int length) throws IOException
    {
        ByteBuffer buffer = ByteBuffer.wrap(b, offset, length);
        int result = 0;
        // A non-blocking write may send only part of the data, so the loop waits for writability
        // and repeats until everything is sent; the result equals length.
        while (buffer.hasRemaining())
        {
            writeSelector.select();
            result += socketChannel.write(buffer);
            Iterator<SelectionKey> iterator = writeSelector.selectedKeys().iterator();
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * Gather write
     *
     * @param gather gather
     * @return long
     * @throws IOException IOException
     */
    public long write(ByteBuffer[] gather) throws IOException
    {
        writeSelector.select();
        // The first gather write may be partial; the loop below drains each buffer in order, and
        // the result is the total bytes written.
        long result = socketChannel.write(gather);
        Iterator<SelectionKey> iterator = writeSelector.selectedKeys().iterator();
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
        for (ByteBuffer buffer : gather)
        {
          while (buffer.hasRemaining())
          {
              writeSelector.select();
              result += socketChannel.write(buffer);
              iterator = writeSelector.selectedKeys().iterator();
              while (iterator.hasNext()) {
                  iterator.next();
                  iterator.remove();
              }
          }
        }
        return result;
    }

    /**
     * Convert the AcceptedConnection to an informative string.
     *
     * @return String
     */
    @Override
    public String toString()
    {
        StringBuffer b = new StringBuffer("AcceptedConnection from ");
        // getCanonicalHostName may do a reverse DNS lookup.
        b.append(this.remoteAddress.getCanonicalHostName()).append(":").append(remoteport).append(" => ").append(localport);
        return b.toString();
    }
}
