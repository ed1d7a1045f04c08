/*
 * Makes a self-signed certificate with keytool, exports it as PEM, and checks CertProcessor's
 * subject, issuer, SHA-1 fingerprint and validity against keytool's own printout. Text that does
 * not parse and a certificate whose validity has ended must both read as not valid.
 */
package com.talveno.mobilize.ddsclient.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertProcessorTest {

	@TempDir
	Path dir;

	@Test
	void factsOfAPemCertificate() throws Exception {
		Keytool.keystore(dir, "CN=localhost, O=Talveno", "-validity", "2");
		String pem = Keytool.pem(dir);
		String printed = Keytool.run(dir, "-printcert", "-file", "cert.pem");
		// The regex takes the colon-separated hex after "SHA1: " in the -printcert output, then
		// drops the colons and lowercases it to match getSHA1FingerPrint.
		String sha1 = printed.replaceAll("(?s).*SHA1: ([0-9A-F:]+).*", "$1").replace(":", "").toLowerCase();

		CertProcessor cp = new CertProcessor(pem);
		assertEquals("CN=localhost, O=Talveno", cp.getSubjectDN());
		assertEquals("CN=localhost, O=Talveno", cp.getIssuerDN());
		assertEquals(sha1, cp.getSHA1FingerPrint());
		assertTrue(cp.isValid());
	}

	@Test
	void unreadableOrExpiredCertificateIsNotValid() throws Exception {
		assertFalse(new CertProcessor("not a certificate").isValid());
		// The certificate starts 3 days back and is valid for 1 day, so it expired about 2 days
		// ago.
		Keytool.keystore(dir, "CN=old", "-startdate", "-3d", "-validity", "1");
		assertFalse(new CertProcessor(Keytool.pem(dir)).isValid());
	}
}
