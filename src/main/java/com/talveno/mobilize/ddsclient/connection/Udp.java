package com.talveno.mobilize.ddsclient.connection;

import com.talveno.interactivetransfer.engine.UdpConnection;
import com.talveno.interactivetransfer.engine.UdpSession;
import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.udp.AcknowledgeFeedback;
import com.talveno.interactivetransfer.engine.udp.exceptions.ConnectionAbortedException;
import com.talveno.interactivetransfer.engine.udp.exceptions.InProgressException;
import com.talveno.interactivetransfer.engine.udp.exceptions.TimedOutException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;

/**
 * A Port over one connection of a UDP session (the engine's reliable UDP transport). Closing it
 * shuts the connection down; the session stays with its creator, which disconnects and
 * terminates it, unless it was handed over with setSessionOwner(true).
 */
public class Udp extends Port {
	private final UdpSession session;
	private final UdpConnection con;
	private boolean sessionOwner;
	private volatile boolean woken;

	/**
	 * Opens connection localCid of the session to the peer's connection remoteCid and waits until
	 * the peer has answered it.
	 */
	public Udp(byte localCid, int remoteCid, String logInstance, UdpSession session) throws IOException {
		super(logInstance);
		this.session = session;
		type = Type.UDP;
		address = session.getAgentAddress();
		con = session.create(localCid);
		Exception error;
		try {
			con.connect((byte) remoteCid);
			error = con.get_error_status();
		} catch (TransferException e) {
			error = e;
		}
		if (error != null) {
			con.destroy();
			// connect() gives up after its wait with the handshake still in progress
			if (error instanceof InProgressException)
				throw new TimedOutException();
			throw error instanceof IOException ? (IOException) error : new IOException(error.getMessage(), error);
		}
		if (logger.isLoggable(Level.FINE))
			logger.fine("UDP connection " + localCid + " to " + address + " cid " + remoteCid);
	}

	/**
	 * Whether closing this Port also disconnects and terminates the session.
	 */
	public void setSessionOwner(boolean sessionOwner) {
		this.sessionOwner = sessionOwner;
	}

	/**
	 * Reads what has arrived, blocking until something has.
	 * @return the number of bytes read, -1 once the peer has shut the connection down
	 */
	@Override
	protected int readImpl(ByteBuffer buffer) throws IOException, InterruptedException {
		if (woken) {
			woken = false;
			throw new InterruptedException("Port woken up");
		}
		if (!buffer.hasRemaining())
			return 0;
		// The connection copies through the backing array from offset 0
		ByteBuffer b = buffer.hasArray() && buffer.arrayOffset() == 0 ? buffer : ByteBuffer.allocate(buffer.remaining());
		int n;
		try {
			n = con.receive(b, b.remaining());
		} catch (InterruptedException e) {
			woken = false;
			throw e;
		}
		if (b != buffer) {
			b.flip();
			buffer.put(b);
		}
		return n == 0 ? -1 : n;
	}

	@Override
	protected int writeImpl(ByteBuffer buffer, AcknowledgeFeedback feedback) throws IOException {
		ByteBuffer b = buffer;
		if (!b.hasArray() || b.arrayOffset() != 0) {
			b = ByteBuffer.allocate(buffer.remaining());
			b.put(buffer.duplicate()).flip();
		}
		try {
			int n = con.send(b, feedback);
			if (b != buffer)
				buffer.position(buffer.position() + n);
			return n;
		} catch (InterruptedException e) {
			throw new InterruptedIOException("UDP send interrupted");
		} catch (TransferException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	protected void closeImpl() throws IOException {
		try {
			con.shutdown();
		} catch (ConnectionAbortedException alreadyClosed) {
		} catch (TransferException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			con.destroy();
			if (sessionOwner) {
				try {
					session.disconnect(1000);
				} finally {
					session.terminate();
				}
			}
		}
	}

	@Override
	protected void wakeupImpl() {
		// A wakeup between two reads ends the next one
		woken = true;
		con.wakeup();
	}

	@Override
	protected InetAddress getLocalInetAddressImpl() {
		return session.getLocalAddress();
	}
}
