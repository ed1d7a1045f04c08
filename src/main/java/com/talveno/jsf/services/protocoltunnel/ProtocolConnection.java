package com.talveno.jsf.services.protocoltunnel;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * A tunnelled byte stream to a peer. The client side is set up with setupClient, the server side
 * with setupServer on a connection a server accepted; bytes then travel with
 * encodeProtocolStream (out) and decodeProtocolStream (in).
 */
public interface ProtocolConnection {

	public enum State {INITIALIZED, CONNECTING, HANDSHAKING, TUNNELLING, CLOSED};

	/**
	 * Whether an implementation can serve a connection, judged from its first bytes.
	 */
	public enum Support {SUPPORTED, UNSUPPORTED};

	public void setPeerHost(String host);

	public void setPeerPort(int port);

	public void setClient(boolean isClient);

	/**
	 * @return true if the peer accepted the tunnel, false if it refused it
	 */
	public boolean setupClient() throws IOException;

	/**
	 * @return true if the connection is served from now on
	 */
	public boolean setupServer(AcceptedConnection acceptedConnection, String sessionId) throws IOException;

	public State getState();

	/**
	 * Blocks until bytes arrive and puts them into the buffer.
	 * @return the number of bytes put into the buffer, or -1 at the end of the stream
	 */
	public int decodeProtocolStream(byte[] buffer) throws IOException;

	/**
	 * Sends the first sourceLength bytes of the buffer.
	 * @return the number of bytes sent
	 */
	public int encodeProtocolStream(byte[] buffer, int sourceLength) throws IOException;

	public void terminate();

	public void addPropertyChangeListener(PropertyChangeListener pcl);

	public void removePropertyChangeListener(PropertyChangeListener pcl);

	/**
	 * @return bytes per second
	 */
	public long getCurrentTransferRate();

	public Support isSupported(InputStream inputStream);

	public long getLastAccessTime();

	public InetAddress getLocalInetAddress();

	public String getSessionId();
}
