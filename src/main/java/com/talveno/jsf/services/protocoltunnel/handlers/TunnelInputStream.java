package com.talveno.jsf.services.protocoltunnel.handlers;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Read side shared by the client and server protocol handlers.
 */
public interface TunnelInputStream {

	/**
	 * The next byte without consuming it, or -1 when there is none.
	 */
	public int peek() throws IOException;

	public int read() throws IOException;

	public int read(byte[] buffer) throws IOException;

	public int read(byte[] buffer, int offset, int length) throws IOException;

	/**
	 * The next length bytes as a buffer.
	 */
	public ByteBuffer readSlice(int length) throws IOException;
}
