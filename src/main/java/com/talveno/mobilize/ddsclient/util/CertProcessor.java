package com.talveno.mobilize.ddsclient.util;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * Basic certificate processing
 */
public class CertProcessor {

	/**
	 * Each constructor sets only one of these two fields. A certificate given as a string is
	 * parsed on first use and then cached in cert.
	 */
	private String strCert;
	private X509Certificate cert;

	/**
	 * construct the cert processor
	 * 
	 * @param strCert
	 *            the encoded X.509 certificate string
	 */
	public CertProcessor(String strCert) {
		this.strCert = strCert;
	}

	/**
	 * construct the cert processor
	 */
	public CertProcessor(X509Certificate cert) {
		this.cert = cert;
	}

	/**
	 * Returns the certificate.
	 * 
	 * @return cert
	 * @throws Exception
	 *             if the X509Certificate instance cannot be created.
	 */
	public X509Certificate getCertificate() throws Exception {
		// Once cert is set, the string is never parsed again.
		if (this.cert == null)
			this.cert = convertCertificate(this.strCert);

		return this.cert;
	}

	/**
	 * Returns the Distinguished Name that identifies the issuer of the certificate.
	 * 
	 * @return DN identifying the issuer of the certificate
	 * @throws Exception
	 *             If there is a problem creating the certificate instance
	 */
	public String getIssuerDN() throws Exception {
		if (this.cert == null)
			this.cert = convertCertificate(this.strCert);
		return cert.getIssuerDN().toString();
	}

	/**
	 * Returns the Distinguished Name that identifies a subject in the certificate.
	 * 
	 * @return DN identifying the subject in the certificate
	 * @throws Exception
	 *             If there is a problem creating the certificate instance
	 */
	public String getSubjectDN() throws Exception {
		if (this.cert == null)
			this.cert = convertCertificate(this.strCert);

		return cert.getSubjectDN().getName();
	}

	/**
	 * Returns the subject DN of the certificate.
	 * 
	 * @return subject DN
	 * @throws Exception
	 */
	public String getDN() throws Exception {
		return getSubjectDN();
	}

	/**
	 * Returns the SHA1 Finger Print of the certificate. This is used to uniquely identify the certificate
	 * 
	 * @return SHA1 Finger Print in hex format
	 * @throws Exception
	 *             If there is a problem creating the certificate instance or generating the message digest.
	 */
	public String getSHA1FingerPrint() throws Exception {
		if (this.cert == null)
			this.cert = convertCertificate(this.strCert);		
		
		// The digest covers the DER encoding and yields 20 bytes, which become 40 lowercase hex
		// characters.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(cert.getEncoded());
		byte[] digest = md.digest();
		
		return getHexString(digest);
	}

	/**
	 * Checks if the certificate is valid
	 * 
	 * @return true if the certificate is valid
	 */
	public boolean isValid() {
		// Only parse failures are caught here. They are logged and reported as false instead of
		// being thrown.
		boolean bValid = true;
		try {
			if (this.cert == null)
				cert = convertCertificate(this.strCert);
		} catch (CertificateException ex) {
			bValid = false;
			DCLogger.warning(this.getClass(), "the certificate is not valid: cannot create the X509Certificate instance", ex);
		}

		if (bValid)
			bValid = CertProcessor.isValid(cert);
		return bValid;
	}

	/**
	 * Checks if the certificate is valid
	 * 
	 * @return true if the certificate is valid
	 */
	public static boolean isValid(X509Certificate aCert) {
		// Returns false and logs a warning when the current time is outside the certificate's
		// validity period. It never throws for that case.
		boolean bValid = true;

		try {
			aCert.checkValidity();
			return true;
		} catch (CertificateExpiredException expiredEx) {
			bValid = false;
			DCLogger.warning(CertProcessor.class, "the certificate is expired.", expiredEx);
		} catch (CertificateNotYetValidException validdEx) {
			bValid = false;
			DCLogger.warning(CertProcessor.class,
					"the certificate not yet valid.", validdEx);
		}

		return bValid;
	}

	private X509Certificate convertCertificate(String strCert)
			throws CertificateException {
		// getBytes uses the platform default charset. The text must be a certificate encoding that
		// the X.509 factory accepts.
		byte[] bytes = strCert.getBytes();
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory
				.generateCertificate(new ByteArrayInputStream(bytes));
	}

	private String getHexString(byte[] in) {

		int i;
		String[] hexchars = { "0", "1", "2", "3", "4", "5", "6", "7", "8",
				"9", "a", "b", "c", "d", "e", "f" };
		StringBuffer out = new StringBuffer(in.length * 2);
		int v;

		for (i = 0; i < in.length; ++i) {
			// Masking maps the signed byte to 0–255 before the nibbles are split. For example,
			// byte -1 becomes 255 and is written as "ff".
			v = in[i] & 0xff;
			out.append(hexchars[v >> 4]);
			out.append(hexchars[v & 0xf]);
		}
		return new String(out);
	}

}
