/*
 * Manages one non-blocking TCP connection for a session that ServerConnectionService creates with
 * a unique id and forgets again through terminate. connect opens the channel and waits for the
 * handshake, then registers it with two selectors: readSelector serves available and writeSelector
 * serves write. Every call to read, write and available stamps lastAccessTime, which the service's
 * reaper compares with a 15-second limit. write sends only sequence numbers above the highest one
 * already sent. End of stream or a failed write publishes an event and calls terminate.
 */
package com.talveno.jsf.services.serverconnection;

import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.DataTransmission;
import com.talveno.jsf.services.event.events.EndOfProtocolInputStream;
import com.talveno.jsf.services.event.events.IOExceptionEvent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Server side connection and associated data
 */
public class ServerConnection
{
    //
    // Private data
    //
    private ServerConnectionService serverConnectionService;
    /**
     * Set at construction, so a connection that never does any I/O is still measured from its
     * creation time.
     */
    private long lastAccessTime = System.currentTimeMillis();
    private String sessionId;

    // Socket channels
    private SocketChannel channel;
    /**
     * Starts at 0, so write sends nothing for a sequence number of 0 or below.
     */
    private long highestSequenceNumber;

    // Send and receive tracking
    private int sequenceNumber;

    // Selectors
    private Selector readSelector;
    /**
     * Separate selectors let write wait for write readiness without using up the read readiness
     * that available reports.
     */
    private Selector writeSelector;

    // Keys
    private SelectionKey selectionKey;

    //
    // Constructor
    //
    protected ServerConnection (ServerConnectionService service, String sessionId)
    {
        this.serverConnectionService = service;
        this.sessionId = sessionId;
        this.sequenceNumber = 0;
    }

    //
    // The interface between the transport and the session handling
    //

    // Get the session id
    public String getSessionId()
    {
        return sessionId;
    }

    // Sequence numbers
    public int getSequenceNumber()
    {
        // Returns the current value and then increments it, so successive calls give 0, 1, 2 and
        // so on.
        return sequenceNumber++;
    }

    // Return the time of the last access
    public long getLastAccessTime()
    {
        return lastAccessTime;
    }

    // Create a connection to someplace
    public void connect (String ip, int port) throws IOException
    {
        // Get the remote address of the peer
        SocketAddress peerAddress;
        // A null ip means the local host's own address.
        if (ip == null)
            peerAddress = new InetSocketAddress(InetAddress.getLocalHost(),port);
        else
            peerAddress = new InetSocketAddress(ip,port);

        // Open the socket channel
        channel = SocketChannel.open();
        // In non-blocking mode connect returns at once, so the handshake is finished by polling
        // finishConnect below.
        channel.configureBlocking(false);
        Socket socket = channel.socket();
        socket.setReceiveBufferSize(1048576);
        socket.setSendBufferSize(1048576);

        // Connect
        channel.connect(peerAddress);
        // Polls up to 100 times, 100 ms apart, which is about 10 seconds; an interrupt leaves the
        // loop early without the timeout exception.
        int attempts = 100;
        while (attempts-->0 && !(channel.finishConnect()))
        {
            // The connection is not good yet.  Wait a bit then try again
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }

        // Be warned
        if (attempts <= 0)
        {
            throw new IOException("Timeout connecting to "+peerAddress);
        }

        // Open the read and write selectors
        readSelector = Selector.open();
        writeSelector = Selector.open();
        selectionKey = channel.register(readSelector,SelectionKey.OP_READ);
        // Only the write key is kept in selectionKey; the read key is dropped when readSelector is
        // closed in terminate.
        selectionKey = channel.register(writeSelector,SelectionKey.OP_WRITE);
    }

    // Get the socket channel
    public SocketChannel getSocket()
    {
        return channel;
    }

    // Return the available bytes
    public int available()
    {
        return available(-1);
    }

    /**
     * A negative timeout polls without blocking, and 0 blocks until the channel is readable;
     * returns the ready-key count, which is 0 or 1 here, or 0 on an I/O error.
     */
    public int available(long timeout)
    {
        lastAccessTime = System.currentTimeMillis();
        try
        {
            int avail = 0;
            if (timeout < 0)
            {
                avail = readSelector.selectNow();
            }
            else
            {
                avail = readSelector.select(timeout);
            }
            // Selected keys are cleared so that the next select counts this channel again when it
            // becomes readable.
            Iterator iterateKeys = readSelector.selectedKeys().iterator();
            while (iterateKeys.hasNext())
            {
                iterateKeys.next();
                iterateKeys.remove();
            }
            return avail;
        }
        catch (IOException e)
        {
            return 0;
        }
    }

    // Write and bump the access time
    public void write (ByteBuffer buffer, long sequenceNumber)
    {
        try
        {
            lastAccessTime = System.currentTimeMillis();
            // The event reports the full remaining byte count before the sequence check, so it is
            // published even when the buffer is not sent.
            EventService.publishEvent(DataTransmission.class,
                    this,
                    DataTransmission.Direction.TRANSMIT,
                    buffer.remaining(),
                    0,
                    buffer);
            if (sequenceNumber > highestSequenceNumber)
            {
                channel.write(buffer);
                // A non-blocking write may send only part of the buffer, so this loop waits for
                // write readiness and writes again until the buffer is drained.
                while (buffer.hasRemaining())
                {
                    writeSelector.select();
                    channel.write(buffer);
                    Iterator iterateKeys = writeSelector.selectedKeys().iterator();
                    while (iterateKeys.hasNext())
                    {
                        iterateKeys.next();
                        iterateKeys.remove();
                    }
                }

                // Recorded only after every byte has gone out.
                highestSequenceNumber = sequenceNumber;
            }
        }
        catch (IOException e)
        {
            // The caller gets no exception; the failure surfaces only as this event and the closed
            // connection.
            EventService.publishEvent(IOExceptionEvent.class,e);
            terminate();
        }
    }

    // Read and bump the access time
    public int read (ByteBuffer buffer) throws IOException
    {
        lastAccessTime = System.currentTimeMillis();
        // Returns -1 at end of stream.
        int read = channel.read(buffer); // Returns 0 if no bytes read
        if (read == -1)
        {
            // The connection is closed here, and -1 is still returned so the caller can stop
            // reading.
            EventService.publishEvent(EndOfProtocolInputStream.class,this,sessionId);
            terminate();
        }
        return read;
    }

    // Terminate a connection
    public void terminate()
    {
        // The connection leaves the service's map first, so lookups by session id stop finding it;
        // close errors are swallowed, including when connect never ran and channel is null.
        serverConnectionService.removeConnection(this);
        try
        {
            channel.close();
        }
        catch (Throwable ignore)
        {
        }

        // Clean up the selection key and the selectors
        if (selectionKey != null)
        {
            selectionKey.cancel();
        }
        if (readSelector != null)
        {
            try
            {
                readSelector.close();
            }
            catch (IOException ignore)
            {
            }
        }
        if (writeSelector != null)
        {
            try
            {
                writeSelector.close();
            }
            catch (IOException ignore)
            {
            }
        }
    }
}
