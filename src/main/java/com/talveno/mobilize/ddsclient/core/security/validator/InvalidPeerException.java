package com.talveno.mobilize.ddsclient.core.security.validator;

/**
 * The peer host name matches none of the names in the peer's certificate.
 */
public class InvalidPeerException extends Exception {

	public InvalidPeerException(String peerHost) {
		super("Peer " + peerHost + " does not match the names of its certificate");
	}
}
