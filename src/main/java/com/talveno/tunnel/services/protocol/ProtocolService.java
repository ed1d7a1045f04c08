package com.talveno.tunnel.services.protocol;

import com.talveno.tunnel.services.Service;
import com.talveno.tunnel.services.event.EventService;
import com.talveno.tunnel.services.event.events.PrivateError;
import com.talveno.tunnel.services.event.events.ProtocolConnectionCreated;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks live connections. A connection is dropped from the list when it reports CLOSED.
 */
public class ProtocolService implements Service, PropertyChangeListener {

	private List<ProtocolConnection> connectionsList;

	public ProtocolService() {
	}

	public int getConnectionListCount() {
		return connectionsList.size();
	}
	
	public long getCurrentThroughputRate() {
		long total = 0;
		for (ProtocolConnection connection : connectionsList) {
			total += connection.getCurrentTransferRate();
		}
		return total;
	}

	/**
	 * The class name is built from protocolName. For example, "Foo" loads
	 * com.talveno.tunnel.services.protocol.FooProtocolConnection, which needs a public
	 * no-argument constructor. Returns null on any exception. If setup() fails, the connection is
	 * still returned but is not tracked.
	 */
	public ProtocolConnection attachConnection(String protocolName, boolean attachedToLocalhost, InputStream input, OutputStream output, String hostName, int portNumber, String streamId) {
		ProtocolConnection connection = null;
		try {
			Class <?> connectionClass = Class.forName("com.talveno.tunnel.services.protocol." + protocolName + "ProtocolConnection");
			Object connectionObject = connectionClass.newInstance();
			if (connectionObject instanceof ProtocolConnection) {
				connection = (ProtocolConnection) connectionObject;
			} else {
				EventService.publishEvent(PrivateError.class, ProtocolConnection.class, connectionObject, streamId);
				return null;
			}
			EventService.publishEvent(ProtocolConnectionCreated.class, connection, hostName, portNumber, attachedToLocalhost, streamId);
			connection.setPeerHost(hostName);
			connection.setPeerPort(portNumber);
			// A localhost attachment makes this end the non-client side, given the encoded
			// streams.
			connection.setClient(!attachedToLocalhost);
			if (attachedToLocalhost) {
				// local clients attach first to the encoded streams
				connection.setEncodedInputStream(input, streamId);
				connection.setEncodedOutputStream(output, streamId);
			} else {
				// remote clients attach first to the raw streams
				connection.setRawInputStream(input, streamId);
				connection.setRawOutputStream(output, streamId);
			}
			
			boolean success = connection.setup();
			if (success) {
				// The listener is registered before the threads start, so a CLOSED raised by the
				// transfer loops reaches propertyChange. States reached during setup() are not
				// seen here.
				connectionsList.add(connection);
				connection.addPropertyChangeListener(this);
				connection.startTransferThreads();
			}
		} catch (Exception e) {
			EventService.publishEvent(PrivateError.class, ProtocolConnection.class, e);
			e.printStackTrace();
			// If loading the class failed, connection is still null; the resulting exception is
			// swallowed here.
			try {
				// just in case we stored a handle to the connection, terminate it
				connection.terminate();
			} catch (Throwable thr) {
			}
			return null;
		}
		return connection;
	};
	
	/* (non-Javadoc)
	 * @see com.talveno.tunnel.services.Service#init()
	 */
	public void init() throws Exception {
		// All other methods assume init() has created this list.
		// Transfer threads remove closed connections while other threads add or iterate.
		connectionsList = new CopyOnWriteArrayList<ProtocolConnection>();
	}

	/* (non-Javadoc)
	 * @see com.talveno.tunnel.services.Service#pause()
	 */
	public void pause() {
	}

	/* (non-Javadoc)
	 * @see com.talveno.tunnel.services.Service#start()
	 */
	public void start() {
	}

	/* (non-Javadoc)
	 * @see com.talveno.tunnel.services.Service#stop()
	 */
	public void stop() {
		// Iterates a copy so that removals made by propertyChange while connections terminate do
		// not alter the list being walked.
		List<ProtocolConnection> connectionsListCopy = new LinkedList<ProtocolConnection>(connectionsList);
		connectionsList.clear();
		for (ProtocolConnection connection : connectionsListCopy) {
			connection.terminate();
		}
	}

	public void propertyChange(PropertyChangeEvent event) {
		// Only transitions to CLOSED matter; the event source is the connection itself.
		if (event.getNewValue() == ProtocolConnection.State.CLOSED) {
			ProtocolConnection connection = (ProtocolConnection) event.getSource();
			connection.removePropertyChangeListener(this);
			connectionsList.remove(connection);
		}
	}

}
