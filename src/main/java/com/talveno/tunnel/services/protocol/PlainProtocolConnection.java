/*
 * Carries protocol traffic over a plain TCP socket with no byte transformation: decoding reads
 * straight from the encoded input stream, and encoding writes and flushes to the encoded output
 * stream. Connecting reuses a held socket or opens a new one, then wires it to the encoded side
 * when acting as client and to the raw side otherwise. terminate closes the socket before the
 * superclass shutdown runs.
 */
package com.talveno.tunnel.services.protocol;

import com.talveno.tunnel.services.event.EventService;
import com.talveno.tunnel.services.event.events.PeerConnectException;
import com.talveno.tunnel.services.event.events.StartOfConnection;

import java.io.IOException;
import java.net.Socket;

public class PlainProtocolConnection extends ProtocolConnection {
	
	private Socket peerSocket;
	
	public PlainProtocolConnection() {
		super();
	}
	
	@Override
	protected boolean connectToPeer() {

		if ((getPeerPort()==0) && (peerSocket==null)) {
			// Nothing to connect to
			return false;
		}
		
		// A socket is opened only when none is held; a failed connect publishes the error and
		// terminates the connection.
		if (peerSocket==null) {
			try {
				EventService.publishEvent(StartOfConnection.class, getPeerHost(), getPeerPort());
				peerSocket = new Socket(getPeerHost(),getPeerPort());
			} catch (IOException e) {
				EventService.publishEvent(PeerConnectException.class, e, getPeerHost(), getPeerPort());
				terminate();
				return false;
			}
		}
		
		try {
			
			String peerId = peerSocket.getInetAddress() + ":" + peerSocket.getPort() + "=>" + peerSocket.getLocalPort();
			
			if (isClient()) {
				setEncodedInputStream(peerSocket.getInputStream(), peerId);
				setEncodedOutputStream(peerSocket.getOutputStream(), peerId);
			} else {
				setRawInputStream(peerSocket.getInputStream(), peerId);
				setRawOutputStream(peerSocket.getOutputStream(), peerId);
			}
			
			return true;
			
		} catch (IOException e) {
			EventService.publishEvent(PeerConnectException.class, e, getPeerHost(), getPeerPort());
			terminate();
			return false;
		}
		
	}

	@Override
	protected int decodeProtocolStreamImpl(byte[] buffer) throws IOException {
		return getEncodedInputStream().read(buffer);
	}

	@Override
	protected int encodeProtocolStreamImpl(byte[] buffer, int length) throws IOException {
		getEncodedOutputStream().write(buffer, 0, length);
		getEncodedOutputStream().flush();
		return length;
	}

	@Override
	public void terminate() {
		
		if (peerSocket!=null) {
			try {peerSocket.close();} catch (IOException ioe) {}
			// Cleared so that a repeated terminate skips the close.
			peerSocket=null;
		}

		super.terminate();
		
	}
	
	
}
