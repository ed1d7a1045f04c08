package com.talveno.mobilize.ddsclient.core.security.validator;

import javax.net.ssl.SSLSession;

/**
 * Checks the peer of an established SSL session.
 */
public interface SSLSessionValidator {

	/**
	 * Enable or disable wild card names in peer name matching.
	 */
	void supportWildCardNames(boolean bSet);

	/**
	 * Throws InvalidPeerException if peerHost is not one of the names of the peer's certificate.
	 */
	void validPeer(String peerHost, SSLSession session) throws InvalidPeerException, Exception;

	/**
	 * Throws CertificateInvalidException if the peer's certificate is not valid now.
	 */
	void validPeerCertificate(SSLSession session) throws CertificateInvalidException;
}
