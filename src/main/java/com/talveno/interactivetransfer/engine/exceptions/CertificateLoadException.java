package com.talveno.interactivetransfer.engine.exceptions;

import java.security.cert.CertificateException;

/**
 * The ca_certificate setting cannot be read as an X.509 certificate. The cause is left for the
 * caller to set.
 */
public class CertificateLoadException extends TransferException {

    private static final long serialVersionUID = 0L;

    public CertificateLoadException(String reason, CertificateException e) {
        super(reason + ": " + e.getMessage());
    }
}
