package com.talveno.jsf.services.protocoltunnel.versions;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.DataTransmissionRateInfo;
import com.talveno.jsf.services.event.events.IOExceptionEvent;
import com.talveno.jsf.services.event.events.InvalidHTTPSessionRequested;
import com.talveno.jsf.services.event.events.InvalidHandshakeReceived;
import com.talveno.jsf.services.event.events.PeerConnectException;
import com.talveno.jsf.services.event.events.PrivateError;
import com.talveno.jsf.services.event.events.ProtocolConnectionTermination;
import com.talveno.jsf.services.event.events.ProtocolStateChanged;
import com.talveno.jsf.services.event.events.ProtocolVersionNegotiation;
import com.talveno.jsf.services.event.events.ThreadFinished;
import com.talveno.jsf.services.event.events.ThreadStarted;
import com.talveno.jsf.services.event.events.UnexpectedPacketTypeReceived;
import com.talveno.jsf.services.protocoltunnel.AcceptedConnection;
import com.talveno.jsf.services.protocoltunnel.BlockedOrderedQueue;
import com.talveno.jsf.services.protocoltunnel.ProtocolConnection;
import com.talveno.jsf.services.protocoltunnel.handlers.ClientProtocolHandler;
import com.talveno.jsf.services.protocoltunnel.handlers.ServerProtocolHandler;
import com.talveno.jsf.services.serverconnection.ServerConnection;
import com.talveno.jsf.services.serverconnection.ServerConnectionService;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Version 2 of the tunnel: sessions carried by request/response exchanges of tunnel packets
 * ([type:1][seq:4][len:3][payload], see Tunnel_V2).
 * <ul>
 * <li>Handshake: the client sends REQUEST VERSION {2}. The server opens a session with a
 * connection to the target and answers OPEN (session id), or CLOSE when it refuses.</li>
 * <li>Every later request is OPEN (session id) followed by one DATA (upload, empty answer),
 * BURST (poll: answered by DATA with the target's bytes, by CLOSE at the target's end of stream,
 * or empty after a wait) or CLOSE (ends the session, empty answer).</li>
 * <li>The server numbers the packets it sends in a session 0, 1, 2...; the client releases the
 * received DATA and CLOSE packets in that order. A CLOSE numbered 0 ends the client at once.</li>
 * </ul>
 * A subclass supplies the transport's handlers and isSupported.
 */
public abstract class ProtocolConnection_V2 implements ProtocolConnection {
	public static final int VERSION = 2;

	protected static final int OPEN = 1;
	protected static final int DATA = 2;
	protected static final int CLOSE = 3;
	protected static final int BURST = 4;
	protected static final int REQUEST_VERSION = 5;

	/**
	 * How long a poll waits for the target's bytes, in ms; under the session reaper's 15 s and the
	 * client's 30 s read timeout.
	 */
	private static final int BURST_WAIT = 10000;
	private static final int MAX_BURST = 65535;

	private String peerHost;
	private int peerPort;
	private boolean isClient;
	private volatile ProtocolConnection.State state = ProtocolConnection.State.INITIALIZED;
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	private Tunnel_V2 tunnel;
	private TunnelPacketSequenceGenerator sequenceGenerator = new TunnelPacketSequenceGenerator();
	private String sessionId;
	private volatile long lastAccessTime = System.currentTimeMillis();
	private long startTime = System.currentTimeMillis();
	private long bytesTransferred;

	// Client side
	private ClientProtocolHandler uploadHandler;
	private Object uploadLock = new Object();
	private BlockedOrderedQueue receiveQueue = new BlockedOrderedQueue();
	private volatile boolean receiving;
	private volatile boolean peerClosed;
	private boolean endOfStream;
	private TunnelPacket pending;
	private int pendingOffset;

	// Server side
	private ServerProtocolHandler serverHandler;

	public ProtocolConnection_V2() {
	}

	/**
	 * True when the peer can only answer requests, so the client must poll for the peer's bytes.
	 */
	protected abstract boolean isSynchronous();

	/**
	 * A new client handler on each call.
	 */
	protected abstract ClientProtocolHandler getClientProtocolHandler();

	/**
	 * A new server handler on each call.
	 */
	protected abstract ServerProtocolHandler getServerProtocolHandler();

	public void setPeerHost(String host) {
		peerHost = host;
	}

	public void setPeerPort(int port) {
		peerPort = port;
	}

	public void setClient(boolean isClient) {
		this.isClient = isClient;
	}

	public ProtocolConnection.State getState() {
		return state;
	}

	/**
	 * CLOSED is final.
	 */
	protected synchronized void setState(ProtocolConnection.State newState) {
		ProtocolConnection.State old = state;
		if (old == newState || old == ProtocolConnection.State.CLOSED)
			return;
		state = newState;
		EventService.publishEvent(ProtocolStateChanged.class, this, old, newState);
		propertyChangeSupport.firePropertyChange("state", old, newState);
	}

	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		propertyChangeSupport.removePropertyChangeListener(pcl);
	}

	public long getCurrentTransferRate() {
		long seconds = (System.currentTimeMillis() - startTime) / 1000;
		return seconds > 0 ? bytesTransferred / seconds : bytesTransferred;
	}

	public long getLastAccessTime() {
		return lastAccessTime;
	}

	public InetAddress getLocalInetAddress() {
		return uploadHandler == null ? null : uploadHandler.getLocalInetAddress();
	}

	public String getSessionId() {
		return sessionId;
	}

	public String toString() {
		return getClass().getSimpleName() + (isClient ? " client " : " server ") + peerHost + ":" + peerPort;
	}

	// ------------------------------------------------------------------ client side

	public boolean setupClient() throws IOException {
		tunnel = new Tunnel_V2(peerHost, peerPort);
		setState(ProtocolConnection.State.CONNECTING);
		uploadHandler = newClientHandler();
		setState(ProtocolConnection.State.HANDSHAKING);
		EventService.publishEvent(ProtocolVersionNegotiation.class, this, VERSION);
		List<TunnelPacket> answer;
		synchronized (uploadLock) {
			uploadHandler.prepareRequestHeader(8 + 1);
			tunnel.emitTunnelPacket(uploadHandler, REQUEST_VERSION, new byte[] {VERSION}, 1, sequenceGenerator);
			answer = finishExchange(uploadHandler);
		}
		if (answer.isEmpty() || answer.get(0).getType() != OPEN) {
			// Refused: the server has no session for us, so nothing is sent on termination
			peerClosed = true;
			terminate();
			return false;
		}
		TunnelPacket open = answer.get(0);
		sessionId = new String(open.getBuffer(), 0, open.getSize(), StandardCharsets.ISO_8859_1);
		uploadHandler.setSessionId(sessionId);
		startTime = System.currentTimeMillis();
		setState(ProtocolConnection.State.TUNNELLING);
		if (isSynchronous()) {
			receiving = true;
			Thread poller = new Thread("Tunnel poll " + this) {
				public void run() {
					poll();
				}
			};
			poller.setDaemon(true);
			poller.start();
		}
		return true;
	}

	public int encodeProtocolStream(byte[] buffer, int sourceLength) throws IOException {
		synchronized (uploadLock) {
			if (state != ProtocolConnection.State.TUNNELLING)
				throw new IOException("Tunnel is " + state);
			byte[] id = sessionId.getBytes(StandardCharsets.ISO_8859_1);
			uploadHandler.prepareRequestHeader(8 + id.length + 8 + sourceLength);
			tunnel.emitTunnelPacket(uploadHandler, OPEN, id, id.length, sequenceGenerator);
			tunnel.emitTunnelPacket(uploadHandler, DATA, buffer, sourceLength, sequenceGenerator);
			received(finishExchange(uploadHandler));
		}
		lastAccessTime = System.currentTimeMillis();
		bytesTransferred += sourceLength;
		return sourceLength;
	}

	public int decodeProtocolStream(byte[] buffer) throws IOException {
		while (pending == null) {
			if (endOfStream)
				return -1;
			try {
				pending = receiveQueue.poll(500);
			} catch (InterruptedException e) {
				throw new IOException("Interrupted");
			}
			if (pending == null) {
				if (state == ProtocolConnection.State.CLOSED || !receiving)
					return -1;
			} else if (pending.getType() == CLOSE) {
				pending = null;
				endOfStream = true;
			} else
				pendingOffset = 0;
		}
		// A packet larger than the buffer is handed out over several calls
		int n = Math.min(buffer.length, pending.getSize() - pendingOffset);
		System.arraycopy(pending.getBuffer(), pendingOffset, buffer, 0, n);
		pendingOffset += n;
		if (pendingOffset >= pending.getSize())
			pending = null;
		lastAccessTime = System.currentTimeMillis();
		bytesTransferred += n;
		return n;
	}

	/**
	 * Keeps a BURST request open with the server while tunnelling, queueing what comes back.
	 */
	private void poll() {
		EventService.publishEvent(ThreadStarted.class, Thread.currentThread().getName());
		ClientProtocolHandler pollHandler = newClientHandler();
		pollHandler.setSessionId(sessionId);
		byte[] id = sessionId.getBytes(StandardCharsets.ISO_8859_1);
		try {
			while (state == ProtocolConnection.State.TUNNELLING && !peerClosed) {
				pollHandler.prepareRequestHeader(8 + id.length + 8 + 2);
				tunnel.emitTunnelPacket(pollHandler, OPEN, id, id.length, sequenceGenerator);
				tunnel.emitBurstPacket(pollHandler, MAX_BURST, sequenceGenerator);
				received(finishExchange(pollHandler));
			}
		} catch (IOException e) {
			if (state != ProtocolConnection.State.CLOSED)
				EventService.publishEvent(IOExceptionEvent.class, e, this);
		} finally {
			receiving = false;
		}
		EventService.publishEvent(ThreadFinished.class, Thread.currentThread().getName());
	}

	/**
	 * DATA and CLOSE go to the ordered queue; a CLOSE numbered 0 ends the tunnel at once.
	 */
	private void received(List<TunnelPacket> packets) {
		for (TunnelPacket packet : packets) {
			if (packet.getType() == CLOSE) {
				peerClosed = true;
				if (packet.getSequence() == 0) {
					terminate();
					return;
				}
			}
			if (packet.getType() == DATA || packet.getType() == CLOSE)
				receiveQueue.put(packet);
		}
	}

	/**
	 * Ends a request and reads every packet of the answer, so the HTTP connection can be reused.
	 */
	private List<TunnelPacket> finishExchange(ClientProtocolHandler handler) throws IOException {
		handler.finishRequest();
		handler.acceptResponseHeader();
		List<TunnelPacket> packets = new ArrayList<TunnelPacket>();
		int type;
		while ((type = handler.peek()) != -1) {
			TunnelPacket packet = tunnel.readTunnelPacket(handler, type);
			if (packet == null)
				throw new IOException("Unreadable tunnel packet");
			packets.add(packet);
		}
		return packets;
	}

	private ClientProtocolHandler newClientHandler() {
		ClientProtocolHandler handler = getClientProtocolHandler();
		handler.setPeer(peerHost, peerPort);
		return handler;
	}

	// ------------------------------------------------------------------ server side

	/**
	 * Serves the requests of the accepted connection on a thread of its own and returns at once.
	 */
	public boolean setupServer(AcceptedConnection acceptedConnection, String sessionId) throws IOException {
		this.sessionId = sessionId;
		tunnel = new Tunnel_V2(peerHost, peerPort);
		serverHandler = getServerProtocolHandler();
		serverHandler.setAcceptedConnection(acceptedConnection);
		setState(ProtocolConnection.State.TUNNELLING);
		Thread server = new Thread("Tunnel server " + acceptedConnection) {
			public void run() {
				serve();
			}
		};
		server.setDaemon(true);
		server.start();
		return true;
	}

	private void serve() {
		EventService.publishEvent(ThreadStarted.class, Thread.currentThread().getName());
		try {
			while (state != ProtocolConnection.State.CLOSED && serverHandler.acceptRequestHeader()) {
				lastAccessTime = System.currentTimeMillis();
				serveRequest();
			}
		} catch (IOException e) {
			if (state != ProtocolConnection.State.CLOSED)
				EventService.publishEvent(IOExceptionEvent.class, e, this);
		} catch (RuntimeException e) {
			if (state != ProtocolConnection.State.CLOSED)
				EventService.publishEvent(PrivateError.class, e, this);
		}
		terminate();
		EventService.publishEvent(ThreadFinished.class, Thread.currentThread().getName());
	}

	private void serveRequest() throws IOException {
		int type = serverHandler.peek();
		if (type == REQUEST_VERSION) {
			handshake();
			return;
		}
		if (type != OPEN) {
			EventService.publishEvent(InvalidHandshakeReceived.class, this, type);
			throw new IOException("Invalid tunnel request: packet type " + type);
		}
		TunnelPacket open = tunnel.readTunnelPacket(serverHandler, OPEN);
		String id = new String(open.getBuffer(), 0, open.getSize(), StandardCharsets.ISO_8859_1);
		ServerConnectionService service = (ServerConnectionService) BootStrap.getInstance().getService(ServerConnectionService.class);
		ServerConnection session = service == null ? null : service.getConnection(id);

		int kind = serverHandler.peek();
		if (kind != DATA && kind != BURST && kind != CLOSE) {
			EventService.publishEvent(UnexpectedPacketTypeReceived.class, peerHost, peerPort, DATA, kind);
			throw new IOException("Unexpected packet type " + kind);
		}
		// A DATA packet is written to the target straight from the receive buffer
		TunnelPacket packet = (kind == DATA && session != null)
				? tunnel.readTunnelPacketSlice(serverHandler, DATA) : tunnel.readTunnelPacket(serverHandler, kind);
		sessionId = id;
		if (session == null) {
			EventService.publishEvent(InvalidHTTPSessionRequested.class, this, id);
			respond(CLOSE, "Unknown session".getBytes(), fixedSequence(0));
			return;
		}
		switch (kind) {
		case DATA:
			bytesTransferred += packet.getByteBuffer().remaining();
			session.write(packet.getByteBuffer(), packet.getSequence());
			respond();
			break;
		case CLOSE:
			session.terminate();
			respond();
			break;
		case BURST:
			ByteBuffer data = ByteBuffer.allocate(Math.min(Tunnel_V2.getValue(packet.getBuffer()), MAX_BURST));
			int n = session.available(BURST_WAIT) > 0 ? session.read(data) : 0;
			lastAccessTime = System.currentTimeMillis();
			if (n > 0) {
				bytesTransferred += n;
				byte[] bytes = new byte[n];
				System.arraycopy(data.array(), 0, bytes, 0, n);
				respond(DATA, bytes, sessionSequence(session));
			} else if (n < 0)
				respond(CLOSE, "End of stream".getBytes(), sessionSequence(session));
			else
				respond();
			break;
		}
	}

	/**
	 * Opens a session connected to the target, or refuses with CLOSE.
	 */
	private void handshake() throws IOException {
		TunnelPacket request = tunnel.readTunnelPacket(serverHandler, REQUEST_VERSION);
		int version = request.getBuffer()[0];
		EventService.publishEvent(ProtocolVersionNegotiation.class, this, version);
		ServerConnectionService service = (ServerConnectionService) BootStrap.getInstance().getService(ServerConnectionService.class);
		ServerConnection session = (version == VERSION && service != null) ? service.getConnection() : null;
		if (session == null) {
			respond(CLOSE, ("Version " + version + " not served").getBytes(), fixedSequence(0));
			return;
		}
		try {
			session.connect(peerHost, peerPort);
		} catch (IOException e) {
			EventService.publishEvent(PeerConnectException.class, peerHost, peerPort, e);
			session.terminate();
			respond(CLOSE, ("Cannot connect to target: " + e).getBytes(), fixedSequence(0));
			return;
		}
		sessionId = session.getSessionId();
		respond(OPEN, sessionId.getBytes(StandardCharsets.ISO_8859_1), sessionSequence(session));
	}

	private void respond() throws IOException {
		serverHandler.prepareResponseHeader(0);
		serverHandler.finishResponse();
	}

	private void respond(int type, byte[] payload, TunnelPacketSequenceGenerator sequence) throws IOException {
		serverHandler.prepareResponseHeader(8 + payload.length);
		tunnel.emitTunnelPacket(serverHandler, type, payload, payload.length, sequence);
		serverHandler.finishResponse();
	}

	private static TunnelPacketSequenceGenerator sessionSequence(final ServerConnection session) {
		return new TunnelPacketSequenceGenerator() {
			public int getNextSequenceNumber() {
				return session.getSequenceNumber();
			}
		};
	}

	private static TunnelPacketSequenceGenerator fixedSequence(final int number) {
		return new TunnelPacketSequenceGenerator() {
			public int getNextSequenceNumber() {
				return number;
			}
		};
	}

	// ------------------------------------------------------------------ both sides

	/**
	 * Closes the tunnel. A client still tunnelling tells the server to end the session, in the
	 * background; a server closes its accepted connection.
	 */
	public void terminate() {
		ProtocolConnection.State old;
		synchronized (this) {
			old = state;
			if (old == ProtocolConnection.State.CLOSED)
				return;
			setState(ProtocolConnection.State.CLOSED);
		}
		EventService.publishEvent(ProtocolConnectionTermination.class, this, sessionId);
		EventService.publishEvent(DataTransmissionRateInfo.class, this, getCurrentTransferRate());
		if (isClient && old == ProtocolConnection.State.TUNNELLING && !peerClosed) {
			Thread closer = new Thread("Tunnel close " + this) {
				public void run() {
					try {
						ClientProtocolHandler handler = newClientHandler();
						handler.setSessionId(sessionId);
						byte[] id = sessionId.getBytes(StandardCharsets.ISO_8859_1);
						byte[] reason = "Terminated".getBytes();
						handler.prepareRequestHeader(8 + id.length + 8 + reason.length);
						tunnel.emitTunnelPacket(handler, OPEN, id, id.length, sequenceGenerator);
						tunnel.emitTunnelPacket(handler, CLOSE, reason, reason.length, sequenceGenerator);
						finishExchange(handler);
					} catch (IOException ignore) {
						// best effort: the server's reaper ends an abandoned session
					}
				}
			};
			closer.setDaemon(true);
			closer.start();
		}
		if (serverHandler != null)
			serverHandler.close();
	}
}
