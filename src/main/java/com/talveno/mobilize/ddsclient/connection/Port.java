package com.talveno.mobilize.ddsclient.connection;

import com.talveno.interactivetransfer.engine.udp.AcknowledgeFeedback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;

/**
 * A byte channel to a peer, under the engine's streams. Subclasses carry the bytes (TCP with or
 * without TLS, UDP, an HTTP tunnel) through the *Impl hooks.
 */
public abstract class Port {

	/**
	 * NONE: no TLS; UNSIGNED: TLS trusting any peer certificate; STRONG: TLS with the peer
	 * certificate checked against a known certificate.
	 */
	public enum SSLMode {
		NONE,
		UNSIGNED,
		STRONG
	}

	public enum Type {
		TCP,
		SSL,
		UDP,
		HTTP
	}

	protected Logger logger;
	protected InetSocketAddress address;
	protected Type type;

	protected Port(String logInstance) {
		logger = Logger.getLogger(getClass().getPackage().getName() + logInstance + "." + getClass().getSimpleName());
	}

	/**
	 * Reads into the buffer.
	 * @return the number of bytes read, negative at the end of the stream
	 * @throws InterruptedException when wakeup() ends the read
	 */
	public int read(ByteBuffer buffer) throws IOException, InterruptedException {
		return readImpl(buffer);
	}

	public int write(ByteBuffer buffer) throws IOException {
		return writeImpl(buffer, null);
	}

	/**
	 * Writes the buffer; the feedback, if any, is told the amount once it has been sent.
	 */
	public int write(ByteBuffer buffer, AcknowledgeFeedback feedback) throws IOException {
		return writeImpl(buffer, feedback);
	}

	/**
	 * Ends a blocked read (or the next one) with InterruptedException.
	 */
	public void wakeup() {
		wakeupImpl();
	}

	public void close() throws IOException {
		closeImpl();
	}

	public InetAddress getLocalInetAddress() {
		return getLocalInetAddressImpl();
	}

	/**
	 * @return the TLS engine of the channel, null when it is not secured
	 */
	public SSLEngine getSSLEngine() {
		return null;
	}

	@Override
	public String toString() {
		return type + ":" + address;
	}

	protected abstract int readImpl(ByteBuffer buffer) throws IOException, InterruptedException;

	protected abstract int writeImpl(ByteBuffer buffer, AcknowledgeFeedback feedback) throws IOException;

	protected abstract void closeImpl() throws IOException;

	protected abstract void wakeupImpl();

	protected abstract InetAddress getLocalInetAddressImpl();
}
