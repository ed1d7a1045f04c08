package com.talveno.jsf.services.protocoltunnel.handlers;

import com.talveno.jsf.services.protocoltunnel.AcceptedConnection;

import java.io.IOException;

public interface ServerProtocolHandler extends TunnelInputStream,
		TunnelOutputStream {

	void setAcceptedConnection(AcceptedConnection connection);

	boolean acceptRequestHeader() throws IOException;

	void finishResponse() throws IOException;

	/**
	 * Writes the response headers; nBytesToReturn is the Content-length of the body written next.
	 */
	void prepareResponseHeader(int nBytesToReturn) throws IOException;
	
	void close();
	
}
