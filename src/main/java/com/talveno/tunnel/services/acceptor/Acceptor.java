/*
 * Accepts TCP connections on one port and hands each to the protocol service as a tracked
 * ProtocolConnection. The constructor binds the port and starts the accept thread, and every
 * accepted socket gets its own connector thread running connectStreams. Server mode sends the
 * connection to the configured process control port. Client mode first peeks at a "connect <name>"
 * line and resolves the name through the relay entries or, failing that, through this protocol's
 * server acceptor port. Connections leave the list when they report CLOSED, and stop terminates
 * the rest.
 */
package com.talveno.tunnel.services.acceptor;

import com.talveno.tunnel.BootStrap;
import com.talveno.tunnel.services.configuration.DDSConfigurationService;
import com.talveno.tunnel.services.event.EventService;
import com.talveno.tunnel.services.event.events.AcceptorStarted;
import com.talveno.tunnel.services.event.events.IOExceptionEvent;
import com.talveno.tunnel.services.event.events.InvalidDDSPCInputReceived;
import com.talveno.tunnel.services.event.events.PrivateError;
import com.talveno.tunnel.services.event.events.ThreadFinished;
import com.talveno.tunnel.services.event.events.ThreadStarted;
import com.talveno.tunnel.services.protocol.ProtocolConnection;
import com.talveno.tunnel.services.protocol.ProtocolService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Acceptor implements PropertyChangeListener {

	private int listeningPort;
	private String socketFamily;
	private String protocol;
	private Thread acceptor;
	private boolean running;
	private ServerSocket serverSocket;
	private boolean server;
	private ProtocolService protocolService;
	private DDSConfigurationService dds;
	private List<ProtocolConnection> connections;
	private Pattern ddsPCInputRegexp ;

	public Acceptor(final String protocol, final boolean server, String family,
			int port) throws IOException {
		this.listeningPort = port;
		this.socketFamily = family;
		this.protocol = protocol;
		this.server = server;

		// Connector and transfer threads add and remove connections concurrently.
		connections = new CopyOnWriteArrayList<ProtocolConnection>();

		// Backlog of 10; a busy port throws here before any thread starts. The family is never
		// used to bind, only reported.
		serverSocket = new ServerSocket(port, 10);

		protocolService = ((ProtocolService) BootStrap.getInstance()
				.getService(ProtocolService.class.getName()));
		dds = (DDSConfigurationService) (BootStrap.getInstance()
				.getService(DDSConfigurationService.class.getName()));

		// Group 1 is the leading word and group 2 is the next token. For example, "connect hostA
		// 22" gives "connect" and "hostA". Exactly one space must separate them. DOTALL lets the
		// rest match data that arrived after the first line in the same read.
		ddsPCInputRegexp = Pattern.compile("(\\w+) (\\S+).*", Pattern.DOTALL);

		// This name, e.g. "X server acceptor on port 2200", also prefixes every connector thread's
		// name.
		acceptor = new Thread(protocol + (server ? " server" : " client")
				+ " acceptor on port " + port) {
			public void run() {
				acceptorLoop();
			}
		};
		running = true;

		acceptor.start();
	}

	/**
	 * Only stops accepting; connections already attached stay open, and stop deals with those.
	 */
	public void pause() {
		// TODO: Should we hang here till the acceptor thread is really closed ?
		running = false;
		try {
			// Closing the server socket makes the blocking accept() return
			if ( serverSocket != null ) {
				serverSocket.close();
			}
		} catch (IOException e1) {
			// Nothing we can do about this. Just shutting down things
		}
		acceptor.interrupt();
	}

	public void stop() {
		pause();
		
		// Copying and clearing first means a CLOSED notification arriving during terminate finds
		// nothing left to remove.
		List<ProtocolConnection> tmp = new LinkedList<ProtocolConnection>(connections);
		connections.clear();
		for (ProtocolConnection pc : tmp) {
			pc.terminate();
		}
	}

	protected void acceptorLoop() {
		EventService.publishEvent(ThreadStarted.class, Thread.currentThread()
				.getName());
		EventService.publishEvent(AcceptorStarted.class, listeningPort,
				socketFamily, protocol);

		// Any accept failure, including the one pause causes by closing the socket, ends the loop.
		while (running) {
			try {
				final Socket incomingSocket = serverSocket.accept();
				// One thread per socket keeps the client-mode handshake read from blocking accept
				// for other clients.
				new Thread(Thread.currentThread().getName() + " connector "
						+ incomingSocket) {
					public void run() {
						EventService.publishEvent(ThreadStarted.class, Thread
								.currentThread().getName());
						try {
							connectStreams(incomingSocket);
						} catch (Throwable e) {
							EventService.publishEvent(PrivateError.class, e,
									incomingSocket);
							try {
								incomingSocket.close();
							} catch (Throwable th) {
							}
						}
						EventService.publishEvent(ThreadFinished.class, Thread
								.currentThread().getName());
					}
				}.start();
			} catch (IOException e) {
				running = false;
			}
		}

		try {
			this.serverSocket.close();
		} catch (IOException e) {
			EventService.publishEvent(IOExceptionEvent.class, e, serverSocket);
		}
		EventService.publishEvent(ThreadFinished.class, Thread.currentThread()
				.getName());
	}

	@SuppressWarnings("unchecked")
	protected void connectStreams(final Socket iSocket) {
		/* Must connect streams, but also, read DDS-PC received data */

		String target = null;
		int port = 0;
		InputStream in = null;
		BufferedOutputStream out = null;

		try {
			in = new BufferedInputStream(iSocket.getInputStream());
			out = new BufferedOutputStream(iSocket.getOutputStream());
		} catch (IOException e) {
			EventService.publishEvent(IOExceptionEvent.class, e, iSocket);
			return;
		}

		// Server mode reads nothing: target stays null and the port is the process control port.
		if (server) {
			port = ((Integer) dds.getValue("Process control port"))
					.intValue();
		} else {
			int count = 0;
			// mark and reset put the peeked bytes back, so the protocol connection still receives
			// the whole stream, connect line included.
			byte[] buf = new byte[128];
			in.mark(buf.length);
			try {
				// One read returns whatever has arrived, possibly a partial line. If the peer
				// closes first, read returns -1, the String constructor below throws, and the
				// connector thread reports the error and closes the socket.
				count = in.read(buf);
				in.reset();
			} catch (IOException e) {
				EventService.publishEvent(IOExceptionEvent.class, e, iSocket);
				try {
					iSocket.close();
				} catch (IOException e2) {
					// Nothing to do here. We get rid of the socket anyways
				}
				return;
			}
			
			// For "CONNECT relay1 9000\r\n" the trimmed text matches, group 1 passes the
			// case-insensitive check, and target becomes "relay1". A lone "connect" fails the
			// match and the socket is closed.
			String received = new String(buf, 0, count).trim();
			Matcher match = ddsPCInputRegexp.matcher(received);
			
			if (!match.matches() || !match.group(1).equalsIgnoreCase("connect")) {
				EventService.publishEvent(InvalidDDSPCInputReceived.class,
						received, iSocket);
				try {
					iSocket.close();
				} catch (IOException e1) {
					// Nothing to do here. We get rid of the socket anyways
				}
				return;
			}
			target = match.group(2);
			
			// Now, we should get the associated port number
			// given for the target received
			boolean found = false;
			// A relay entry keyed by the received name replaces both target and port; its port
			// must be stored as an Integer.
			HashMap<String,HashMap<String,Object>> relays = (HashMap<String, HashMap<String, Object>>) dds.getValue(DDSConfigurationService.RELAY_ENTRIES);
			if (relays != null) {
				HashMap<String,Object> relayProps = relays.get(target);
				if (relayProps != null) {
					target = (String)relayProps.get(DDSConfigurationService.RELAY_TARGET);
					port = (Integer)relayProps.get(DDSConfigurationService.RELAY_PORT);
					found = true;
				}
			}
			
			// Unknown name: it stays the target, and the port is the one the "<protocol> Server"
			// acceptor listens on.
			if ( !found ) {
				AcceptorService aServ = (AcceptorService) BootStrap.getInstance().getService(AcceptorService.class.getName());
				if ( aServ == null ) {
					EventService.publishEvent(PrivateError.class, "Acceptor service is null");
					try { iSocket.close(); } catch(IOException ioe) {}
					return;
				}
				Acceptor acceptor = aServ.getAcceptor(protocol + " Server");
				if ( acceptor == null ) {
					EventService.publishEvent(PrivateError.class, "Acceptor for "+protocol + " Server is null");
					try { iSocket.close(); } catch(IOException ioe) {}
					return;
				}
				port = acceptor.listeningPort;
			}
		}

		String iface = "" + iSocket.getInetAddress() + ":"
				+ iSocket.getPort() + "=>" + iSocket.getLocalPort();
		ProtocolConnection conn = protocolService.attachConnection(protocol,
				server, in, out, target, port, iface);

		// null means no connection was made, so the socket is closed here; otherwise this acceptor
		// watches for the connection to close.
		if (conn != null) {
			connections.add(conn);
			conn.addPropertyChangeListener(this);
		} else {
			try {
				iSocket.close();
			} catch (Throwable e) {
			}
		}
	}
	
	public int getActiveConnectionCount() {
		return connections.size();
	}

	/**
	 * Removing the listener together with the connection means each closed connection is dropped
	 * only once.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if ( evt.getSource() instanceof ProtocolConnection ) {
			ProtocolConnection pc = (ProtocolConnection)evt.getSource();
			if ( evt.getNewValue() == ProtocolConnection.State.CLOSED ) {
				pc.removePropertyChangeListener(this);
				connections.remove(pc);
			}
		}
	}

	public String getSocketFamily() {
		return socketFamily;
	}
}
