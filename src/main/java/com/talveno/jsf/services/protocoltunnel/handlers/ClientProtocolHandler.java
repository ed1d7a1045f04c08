package com.talveno.jsf.services.protocoltunnel.handlers;

import java.io.IOException;
import java.net.InetAddress;

public interface ClientProtocolHandler extends TunnelInputStream,
		TunnelOutputStream {
	
	void setPeer(String peerHost, int peerPort);
	
	void setSessionId(String id);

	/**
	 * Sets up a request carrying nbytesToTransmit payload bytes; call before any write.
	 */
	void prepareRequestHeader(int nbytesToTransmit) throws IOException;

	void finishRequest() throws IOException;
	
	boolean acceptResponseHeader() throws IOException;
	
	InetAddress getLocalInetAddress();

}
