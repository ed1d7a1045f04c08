package com.talveno.mobilize.ddsclient.core.security.validator;

/**
 * The peer's certificate could not be read or is outside its validity period.
 */
public class CertificateInvalidException extends Exception {

	public CertificateInvalidException(Throwable cause) {
		super(cause);
	}
}
