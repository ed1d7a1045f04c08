/*
 * Keeps a static table, built when the class loads, of every class in the versions package, keyed
 * by simple name. It reads this from the classes directory or from the jar, depending on where
 * this class was loaded from. Each instance narrows the table to the names that begin with its
 * tunnel version and tries them in reverse name order. setupClient or setupServer keeps the first
 * candidate that starts successfully as impl, and every other method delegates to it. Set the peer
 * host, port and client flag before either setup call, because they are copied into each candidate
 * when it is created.
 */
package com.talveno.jsf.services.protocoltunnel.versions;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.ClientProtocolVersionQuery;
import com.talveno.jsf.services.event.events.DebugInfoEvent;
import com.talveno.jsf.services.protocoltunnel.AcceptedConnection;
import com.talveno.jsf.services.protocoltunnel.ProtocolConnection;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base object that implements ProtocolConnection.  This class finds all ProtocolConnection (and subclasses)
 * and uses 'setupClient' and 'setupServer' to find a service that works.
 */
public class ProtocolConnectionBaseImpl implements ProtocolConnection {
	/**
	 * The key is the simple name, so a second class with the same simple name in another location
	 * overwrites the first.
	 */
	static Map<String, String> supportedClasses = new HashMap<String, String>();

	static {
		URL thisLocation = ProtocolConnectionBaseImpl.class.getProtectionDomain().getCodeSource().getLocation();

		// Any failure while scanning is swallowed and leaves the table empty or partial; with no
		// candidates, both setup methods return false.
		try {
			// Only "%20" is decoded, so the directory test below works for paths that contain
			// spaces.
			String path = thisLocation.getFile().replaceAll("%20", " ");

			Class<?>[] classes;
			boolean inDebug = (new File(path).isDirectory());
			if (inDebug) {
				classes = BootStrap.getClassesFromFilesystem("com.talveno.jsf.services.protocoltunnel.versions");
			}
			else {
				classes = BootStrap.getClassesFromJar(thisLocation, "com.talveno.jsf.services.protocoltunnel.versions");
			}

			for (Class<?> c : classes) {
				try {
					supportedClasses.put(c.getSimpleName(), c.getName());
				} catch (Exception ignored) {}
			}

		} catch (Exception ignored) {}
	}

	private List<String>  protocolConnectionImplementations;
	private ProtocolConnection impl;
	private List<PropertyChangeListener> propertyChangeListeners;
	private String host;
	private int port;
	private boolean isClient;

	/**
	 * Example: "http" becomes "HttpProtocolConnection", which matches "HttpProtocolConnection_V2"
	 * as a prefix. An empty string fails in substring(0,1).
	 */
	public ProtocolConnectionBaseImpl(String tunnelVersion) throws IOException {
		// Which versions of the handler does the client support?
		tunnelVersion = tunnelVersion.substring(0,1).toUpperCase() + tunnelVersion.substring(1).toLowerCase();
		String protocolConnectionClass = tunnelVersion + "ProtocolConnection";

		// Find all supportable classes (sorted by name in reverse)
		protocolConnectionImplementations = new LinkedList<String>();
		for (String key : supportedClasses.keySet()) {
			if (key.startsWith(protocolConnectionClass))
				protocolConnectionImplementations.add(key);
		}

		// Names are sorted case-insensitively and then reversed, so later-named versions are tried
		// first.
		Collections.sort(protocolConnectionImplementations, String.CASE_INSENSITIVE_ORDER);
		Collections.reverse(protocolConnectionImplementations);

		propertyChangeListeners = new LinkedList<PropertyChangeListener>();
	}


	public void setPeerHost(String host) {
		this.host = host;
	}

	public void setPeerPort(int port) {
		this.port = port; 
	}

	public void setClient(boolean isClient) {
		this.isClient = isClient;
	}


	/** Given a class name, find the associated protocol tunnel service instance */
	private ProtocolConnection getProtocolConnectionInstance(String className) throws Exception {
		ProtocolConnection result = null;

		if (className != null) {
			Class<?> protocolImpl = Class.forName(className);
			// Each candidate needs a public no-argument constructor; otherwise the failure is
			// recorded by the setup method, which moves on to the next name.
			result = (ProtocolConnection) protocolImpl.newInstance();
			result.setPeerHost(host);
			result.setPeerPort(port);
			result.setClient(isClient);

			// Listeners added before a candidate exists are buffered in propertyChangeListeners
			// and handed to every new instance.
			for (PropertyChangeListener pcl : propertyChangeListeners)
				result.addPropertyChangeListener(pcl);
		}

		return result;
	}

	@Override
	/**
	 * Method to try to set up a client that supports the protocol stream.
	 *
	 * @return true if the client started successfully
	 */
	public boolean setupClient() throws IOException {
		// Holds the most recent failure. If no candidate starts, it is thrown even when later
		// candidates simply returned false.
		IOException ex = null;

		// See if we can instantiate the class
		for (String shortClassName : protocolConnectionImplementations) {
			String longClassName = supportedClasses.get(shortClassName);

			try {
				impl = getProtocolConnectionInstance(longClassName);
			} catch (Exception e) {
				ex = new IOException(e.toString());
				continue;
			}

			EventService.publishEvent(ClientProtocolVersionQuery.class, longClassName);
			try {
				if (!impl.setupClient()) {
					EventService.publishEvent(ClientProtocolVersionQuery.class, longClassName, false);
					continue;
				}
				return true;
			} catch (IOException t) {
				// A candidate that throws is terminated before the next one is tried. impl still
				// refers to it afterwards.
				impl.terminate();
				ex = t;
				EventService.publishEvent(ClientProtocolVersionQuery.class, longClassName, false, t);
			}
		}

		if (ex != null)
			throw ex;
		return false;
	}

	@Override
	/**
	 * Method to be used to try to set up a server that supports the given protocol stream
	 *
	 * @param acceptedConnection the accepted connection whose header is examined
	 * @return true if the server started
	 */
	public boolean setupServer(AcceptedConnection acceptedConnection, String sessionId) throws IOException {
		IOException ex = null;

		// See if we can instantiate the class
		for (String shortClassName : protocolConnectionImplementations) {
			String longClassName = supportedClasses.get(shortClassName);

			try {
				impl = getProtocolConnectionInstance(longClassName);
			} catch (Exception e) {
				ex = new IOException(e.toString());
				continue;
			}

			// The 64 header bytes are peeked again for every candidate. ByteBuffer.get(byte[])
			// requires 64 remaining bytes.
			byte[] headerArray = new byte[64];
			ByteBuffer peekBuffer = acceptedConnection.peek(64);
			// With no header available, this returns false at once, without trying later
			// candidates or throwing a recorded failure.
			if (peekBuffer == null)
				return false;
			peekBuffer.get(headerArray);  // Read the header out
			ByteArrayInputStream bais = new ByteArrayInputStream(headerArray);
			EventService.publishEvent(DebugInfoEvent.class, "Asking for supporability", longClassName, impl);
			Support supportabilityQuery = impl.isSupported(bais);
			EventService.publishEvent(DebugInfoEvent.class, "Supported", supportabilityQuery);
			// Only UNSUPPORTED skips a candidate; any other answer goes on to setupServer.
			if (supportabilityQuery == Support.UNSUPPORTED)
				continue;

			EventService.publishEvent(DebugInfoEvent.class, "Attempting to set up", longClassName, impl);
			// A false result moves on to the next candidate without terminating this one.
			if (impl.setupServer(acceptedConnection, sessionId)) {
				return true;
			}
		}

		if (ex != null)
			throw ex;
		return false;
	}

	@Override
	public State getState() {
		// Until a setup call has assigned impl, each delegating method returns a fixed default
		// instead: CLOSED, -1, 0, null or "<null>".
		if (impl == null)
			return State.CLOSED;
		return impl.getState();
	}

	@Override
	public int decodeProtocolStream(byte[] tempBuffer) throws IOException {
		if (impl == null)
			return -1;
		return impl.decodeProtocolStream(tempBuffer);
	}

	@Override
	public void terminate() {
		if (impl == null)
			return;
		impl.terminate();
	}

	@Override
	public int encodeProtocolStream(byte[] encodedBuffer, int sourceLength) throws IOException {
		if (impl == null)
			return -1;
		return impl.encodeProtocolStream(encodedBuffer, sourceLength);
	}
	

	@Override
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		// Before impl exists, the buffered list is changed; afterwards, the change goes straight
		// to impl, not to the buffer.
		if (impl == null)
			propertyChangeListeners.remove(pcl);
		else impl.removePropertyChangeListener(pcl);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		if (impl == null)
			propertyChangeListeners.add(pcl);
		else impl.addPropertyChangeListener(pcl);
	}

	@Override
	public long getCurrentTransferRate() {
		if (impl == null)
			return 0L;
		return impl.getCurrentTransferRate();
	}

	public Support isSupported(InputStream inputStream) {
		// Returns null rather than a Support value when no implementation has been chosen.
		if (impl == null)
			return null;
		return impl.isSupported(inputStream);
	}

	public long getLastAccessTime() {
		if (impl == null)
			return 0;
		return impl.getLastAccessTime();
	}

	public InetAddress getLocalInetAddress() {
		if (impl == null)
			return null;
		return impl.getLocalInetAddress();
	}

	@Override
	public String getSessionId() {
		if (impl == null)
			return "<null>";
		return impl.getSessionId();
	}
}
