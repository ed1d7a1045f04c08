/*
 * Carries the bytes of a Port over one TCP socket, optionally through a client-mode SSLEngine
 * whose handshake and optional peer-name check finish inside the constructor, before any read or
 * write. Reads go readImpl, then unwrap, then readSocket: cipher text collects in netIn, unwrap
 * decrypts it into appIn, and readImpl hands appIn's plain text out; without TLS, readImpl reads
 * the socket directly. Writes go writeImpl, then wrap, then the socket's output stream, and unwrap
 * also calls wrap when the engine has to answer. readLock guards netIn and appIn, writeLock guards
 * netOut and the output stream, and a 200 ms socket timeout turns each blocking read into a loop
 * that checks the woken flag.
 */
package com.talveno.mobilize.ddsclient.connection;

import com.talveno.interactivetransfer.engine.udp.AcknowledgeFeedback;
import com.talveno.mobilize.ddsclient.core.security.validatorimpl.DDSClientSSLSessionVerification;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A Port over a TCP connection, with TLS through an SSLEngine unless the mode is NONE. UNSIGNED
 * trusts any peer certificate; STRONG accepts only a peer certificate that chains to the trusted
 * certificate given. A blocked read polls for wakeup() every 200 ms.
 */
public class Tcp extends Port {
	/**
	 * Used as the socket read timeout, so a blocked read returns to readSocket at least every 200
	 * ms and a wakeup is seen within about that time.
	 */
	private static final int POLL_MS = 200;

	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private SSLEngine ssl;
	/**
	 * netIn and appIn stay in write mode between calls: netIn's position counts received bytes not
	 * yet unwrapped, and appIn's position counts decrypted bytes not yet handed to readImpl.
	 * netOut is scratch space for one wrapped record.
	 */
	private ByteBuffer netIn, netOut, appIn;
	/**
	 * Set by wakeupImpl on the caller's thread and read by the reading thread, hence volatile.
	 */
	private volatile boolean woken;
	/**
	 * Serialises readImpl, which owns netIn and appIn.
	 */
	private final Object readLock = new Object();
	/**
	 * Serialises every write to the socket, so records that wrap sends for handshake replies from
	 * unwrap and for application writes never interleave on the wire.
	 */
	private final Object writeLock = new Object();

	/**
	 * Connects, and for UNSIGNED or STRONG completes the TLS handshake.
	 * @param address the peer
	 * @param mode the TLS mode
	 * @param trusted the certificate the peer must chain to (STRONG only)
	 * @param validatePeerName when not null, the peer certificate must be in its validity period
	 *            and name this host
	 * @param timeout connect timeout in ms
	 * @param logInstance the logger instance
	 */
	public Tcp(InetSocketAddress address, SSLMode mode, Certificate trusted, String validatePeerName, int timeout,
			String logInstance) throws IOException {
		super(logInstance);
		this.address = address;
		// TCP stands for a connection without TLS, and SSL for either TLS mode.
		type = mode == SSLMode.NONE ? Type.TCP : Type.SSL;
		if (logger.isLoggable(Level.FINE))
			logger.fine("Connecting to " + address + " encryption " + mode);
		socket = new Socket();
		try {
			socket.connect(address, timeout);
			socket.setTcpNoDelay(true);
			// Set after connect, so it bounds only the reads and makes them polls, not failures;
			// readSocket swallows each SocketTimeoutException.
			socket.setSoTimeout(POLL_MS);
			in = socket.getInputStream();
			out = socket.getOutputStream();
			if (mode != SSLMode.NONE) {
				// Host and port are passed to the engine as the peer's identity; client mode is
				// set before the buffers are sized and the handshake starts.
				ssl = createContext(mode, trusted).createSSLEngine(address.getHostString(), address.getPort());
				ssl.setUseClientMode(true);
				// The initial sizes come from the session; wrap and unwrap double a buffer
				// whenever the engine reports an overflow, so these are starting points, not
				// limits.
				netIn = ByteBuffer.allocate(ssl.getSession().getPacketBufferSize());
				netOut = ByteBuffer.allocate(ssl.getSession().getPacketBufferSize());
				appIn = ByteBuffer.allocate(ssl.getSession().getApplicationBufferSize());
				handshake();
				// Runs only after the handshake, because both checks read the peer certificate
				// from the established session.
				if (validatePeerName != null) {
					DDSClientSSLSessionVerification verification = new DDSClientSSLSessionVerification();
					verification.validPeerCertificate(ssl.getSession());
					verification.validPeer(validatePeerName, ssl.getSession());
				}
			}
		} catch (IOException e) {
			// The socket is closed on every failure path, so a failed constructor leaves no open
			// connection.
			socket.close();
			throw e;
		} catch (Exception e) {
			socket.close();
			// Any other failure, such as a trust-store error, a validator exception or an
			// InterruptedException from the handshake, is rethrown as an IOException naming the
			// address and keeping the cause.
			throw new IOException("TLS with " + address + " failed: " + e.getMessage(), e);
		}
	}

	private static SSLContext createContext(SSLMode mode, Certificate trusted) throws GeneralSecurityException, IOException {
		TrustManager[] managers;
		if (mode == SSLMode.STRONG) {
			// STRONG cannot build a trust store without a certificate, so the constructor fails
			// before any handshake bytes are sent.
			if (trusted == null)
				throw new IOException("STRONG encryption needs the agent's certificate (ca_certificate)");
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null initialises an empty key store, which setCertificateEntry
			// requires; the single entry then becomes the only trust anchor.
			store.load(null, null);
			store.setCertificateEntry("trusted", trusted);
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init(store);
			managers = factory.getTrustManagers();
		} else {
			// For UNSIGNED, both check methods return normally and no issuers are listed.
			managers = new TrustManager[] {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}};
		}
		SSLContext context = SSLContext.getInstance("TLS");
		// No key managers, so the client presents no certificate of its own; a null random source
		// leaves the default in place.
		context.init(null, managers, null);
		return context;
	}

	/**
	 * Drives the engine until it reports FINISHED or NOT_HANDSHAKING. NEED_UNWRAP and every other
	 * status fall to the default branch, which reads and unwraps one record. Called once, from the
	 * constructor, before readLock is in use.
	 */
	private void handshake() throws IOException, InterruptedException {
		ssl.beginHandshake();
		HandshakeStatus status = ssl.getHandshakeStatus();
		while (status != HandshakeStatus.FINISHED && status != HandshakeStatus.NOT_HANDSHAKING) {
			switch (status) {
				case NEED_TASK:
					runTasks();
					break;
				case NEED_WRAP:
					// An empty source makes wrap send only the handshake records the engine
					// produces.
					wrap(ByteBuffer.allocate(0));
					break;
				default:
					// Reaching the end of the stream before the handshake finishes is an error
					// here, whereas in readImpl it is a normal -1.
					if (unwrap() < 0)
						throw new IOException("Connection closed during TLS handshake");
					break;
			}
			status = ssl.getHandshakeStatus();
		}
	}

	private void runTasks() {
		Runnable task;
		while ((task = ssl.getDelegatedTask()) != null)
			task.run();
	}

	/**
	 * Wraps all of src into TLS records and sends them.
	 * @return the bytes of src consumed
	 */
	private int wrap(ByteBuffer src) throws IOException {
		// The lock is held across all records of one call, so another writer's records cannot land
		// between them.
		synchronized (writeLock) {
			int consumed = 0;
			do {
				netOut.clear();
				SSLEngineResult result = ssl.wrap(src, netOut);
				// Nothing is consumed on overflow, so the same source is retried with netOut
				// doubled; for example, a 16709-byte buffer becomes 33418 bytes.
				if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
					netOut = ByteBuffer.allocate(netOut.capacity() * 2);
					continue;
				}
				// CLOSED with bytes still produced, such as the close_notify after closeOutbound,
				// is still written; only a closed engine that produced nothing fails.
				if (result.getStatus() == SSLEngineResult.Status.CLOSED && result.bytesProduced() == 0)
					throw new IOException("TLS connection closed");
				consumed += result.bytesConsumed();
				out.write(netOut.array(), 0, netOut.position());
				if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK)
					runTasks();
			} while (src.hasRemaining());
			out.flush();
			return consumed;
		}
	}

	/**
	 * Unwraps one TLS record into appIn, reading from the socket as needed.
	 * @return 0, or -1 at the end of the stream
	 */
	private int unwrap() throws IOException, InterruptedException {
		while (true) {
			// Flipped for the engine to read, then compacted back, so bytes of a partial record
			// stay at the front for the next pass.
			netIn.flip();
			SSLEngineResult result = ssl.unwrap(netIn, appIn);
			netIn.compact();
			switch (result.getStatus()) {
				case OK:
					if (result.getHandshakeStatus() == HandshakeStatus.NEED_TASK)
						runTasks();
					// A record can leave the engine needing to send, for instance the next
					// handshake message; that is done here, under writeLock.
					if (ssl.getHandshakeStatus() == HandshakeStatus.NEED_WRAP)
						wrap(ByteBuffer.allocate(0));
					// Returns after one OK record even if it yielded no plain text; readImpl loops
					// until appIn holds data.
					return 0;
				case CLOSED:
					return -1;
				case BUFFER_OVERFLOW:
					// The decrypted bytes already waiting in appIn are copied into the doubled
					// buffer, and the same record is unwrapped again.
					ByteBuffer biggerAppIn = ByteBuffer.allocate(appIn.capacity() * 2);
					appIn.flip();
					biggerAppIn.put(appIn);
					appIn = biggerAppIn;
					break;
				case BUFFER_UNDERFLOW:
					// An incomplete record in a full netIn means the record is bigger than the
					// buffer, so netIn is doubled before reading more; otherwise it just waits for
					// more bytes.
					if (!netIn.hasRemaining()) {
						ByteBuffer biggerNetIn = ByteBuffer.allocate(netIn.capacity() * 2);
						netIn.flip();
						biggerNetIn.put(netIn);
						netIn = biggerNetIn;
					}
					// Reads straight into netIn's backing array after its current position, then
					// moves the position past the n new bytes.
					int n = readSocket(netIn.array(), netIn.arrayOffset() + netIn.position(), netIn.remaining());
					if (n < 0)
						return -1;
					netIn.position(netIn.position() + n);
					break;
			}
		}
	}

	private int readSocket(byte[] bytes, int offset, int length) throws IOException, InterruptedException {
		while (true) {
			// Checked before every attempt and after every poll timeout; clearing the flag makes
			// one wakeup end exactly one read.
			if (woken) {
				woken = false;
				throw new InterruptedException("Port woken up");
			}
			try {
				return in.read(bytes, offset, length);
			} catch (SocketTimeoutException poll) {
				// check for a wakeup and read again
			}
		}
	}

	@Override
	protected int readImpl(ByteBuffer buffer) throws IOException, InterruptedException {
		synchronized (readLock) {
			// Without TLS, bytes go through a temporary array sized to the buffer's free space; a
			// negative count at end of stream is passed through unchanged, and an empty buffer
			// gives 0.
			if (ssl == null) {
				byte[] bytes = new byte[buffer.remaining()];
				int n = readSocket(bytes, 0, bytes.length);
				if (n > 0)
					buffer.put(bytes, 0, n);
				return n;
			}
			// Records carrying no plain text, such as handshake messages, leave appIn empty, so
			// unwrapping continues until data or the end of the stream arrives.
			while (appIn.position() == 0) {
				if (unwrap() < 0)
					return -1;
			}
			// Copies at most the caller's free space through a limited slice, then compacts appIn
			// to keep the rest; for example, with 100 bytes waiting and 30 free, n is 30 and 70
			// stay for the next read.
			appIn.flip();
			int n = Math.min(appIn.remaining(), buffer.remaining());
			ByteBuffer slice = appIn.slice();
			slice.limit(n);
			buffer.put(slice);
			appIn.position(appIn.position() + n);
			appIn.compact();
			return n;
		}
	}

	@Override
	protected int writeImpl(ByteBuffer buffer, AcknowledgeFeedback feedback) throws IOException {
		int sent;
		if (ssl == null) {
			// The plain path copies the buffer's remaining bytes out and flushes them in one
			// locked step, so the whole remainder always counts as sent.
			synchronized (writeLock) {
				sent = buffer.remaining();
				byte[] bytes = new byte[sent];
				buffer.get(bytes);
				out.write(bytes);
				out.flush();
			}
		} else {
			sent = wrap(buffer);
		}
		// The feedback is told once the bytes have been flushed to the socket, under the
		// feedback's own send number.
		if (feedback != null)
			feedback.acknowledged(feedback.getSendNumber(), sent);
		return sent;
	}

	@Override
	protected void closeImpl() throws IOException {
		try {
			// closeOutbound followed by an empty wrap sends the TLS close record; an IOException
			// from that is dropped so the socket is still closed in the finally block.
			if (ssl != null && !socket.isClosed()) {
				ssl.closeOutbound();
				wrap(ByteBuffer.allocate(0));
			}
		} catch (IOException ignore) {
		} finally {
			socket.close();
		}
	}

	@Override
	protected void wakeupImpl() {
		// Only sets the flag; the reader notices it at its next poll, within POLL_MS.
		woken = true;
	}

	@Override
	protected InetAddress getLocalInetAddressImpl() {
		return socket.getLocalAddress();
	}

	@Override
	public SSLEngine getSSLEngine() {
		return ssl;
	}
}
