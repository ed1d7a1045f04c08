package com.talveno.jsf.services.protocoltunnel.handlers;

import java.io.IOException;

/**
 * Write side shared by the client and server protocol handlers.
 */
public interface TunnelOutputStream {

	public void write(int data) throws IOException;

	public void write(byte[] buffer) throws IOException;

	public void write(byte[] buffer, int offset, int length) throws IOException;
}
