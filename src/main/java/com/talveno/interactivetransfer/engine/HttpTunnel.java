/*
 * Sends and receives bytes through an HTTP protocol tunnel on behalf of a connection port. The
 * constructor marks the port as HTTP and sets up a client-side ProtocolConnection to the given
 * host and port, failing if the peer refuses. Reads decode tunneled data into a ByteBuffer, writes
 * encode the buffer in chunks of up to 64 KiB, and close and wakeup both terminate the tunnel.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.jsf.services.protocoltunnel.ProtocolConnection;
import com.talveno.jsf.services.protocoltunnel.versions.ProtocolConnectionBaseImpl;
import com.talveno.interactivetransfer.engine.udp.AcknowledgeFeedback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.logging.Level;

public class HttpTunnel extends com.talveno.mobilize.ddsclient.connection.Port {
	private ProtocolConnection client;

	public HttpTunnel(InetSocketAddress address, String logInstance) throws IOException {
		super(logInstance);

        // address, type and logger are inherited from Port.
        this.address = address;
		
		// Set proxy type and connect
   		type = com.talveno.mobilize.ddsclient.connection.Port.Type.HTTP;
		if (logger.isLoggable(Level.FINE)) logger.fine(toString() + ": Connecting to: " + address);
        client = new ProtocolConnectionBaseImpl("http");  // TODO: hard coded
        client.setPeerHost(address.getHostName());
        client.setPeerPort(address.getPort());
        client.setClient(true);
        if (!client.setupClient())
            throw new IOException("HTTP tunnel to " + address + " was refused");
	}
	
	public int readImpl(ByteBuffer buffer) throws IOException, InterruptedException{
		// Reads and writes on a closed tunnel fail at once.
		if (client.getState() == ProtocolConnection.State.CLOSED) {
			throw new IOException("Stream closed");
		}
		int size = buffer.remaining();
		byte buff[] = new byte[size];
		// At most buffer.remaining() bytes are asked for, so the put below cannot overflow the
		// buffer.
		int bytesRead = client.decodeProtocolStream(buff);
		if (bytesRead >= 0) {
			buffer.put(buff,0,bytesRead);
			// The limit is moved down to the end of the new data; for example, 40 bytes read into
			// an empty 100-byte buffer leave position 40 and limit 40.
			buffer.limit(buffer.position());
		} else {
            // A negative count ends the tunnel and is returned to the caller as is.
            client.terminate();
		}
		return bytesRead;
	}

	public int writeImpl(ByteBuffer buffer, AcknowledgeFeedback feedback) throws IOException {
		if (client.getState() == ProtocolConnection.State.CLOSED) {
			throw new IOException("Stream closed");
		}
		int totalSent=0;
		while (buffer.remaining() > 0) {
			// Example: a 150 KiB buffer is sent as 64, 64 and 22 KiB chunks.
			int size = Math.min(buffer.remaining(), 64*1024);
			byte buff[] = new byte[size];
			buffer.get(buff);
			client.encodeProtocolStream(buff, buff.length);
			totalSent += buff.length;
		}
		// Feedback is given once per call, with the total sent after all chunks; an empty buffer
		// still acknowledges 0 bytes.
		if (feedback != null) feedback.acknowledged(feedback.getSendNumber(),totalSent);
		return totalSent;
	}
	
	public void closeImpl() throws IOException {
		client.terminate();
	}
	
	public void wakeupImpl() {
        // Wakeup ends the tunnel exactly as close does.
        client.terminate();
	}
	
	public InetAddress getLocalInetAddressImpl() {
		return client.getLocalInetAddress();
	}
}
