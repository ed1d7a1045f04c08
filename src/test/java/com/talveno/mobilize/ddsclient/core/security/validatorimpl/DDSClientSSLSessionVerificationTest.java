package com.talveno.mobilize.ddsclient.core.security.validatorimpl;

import static org.junit.jupiter.api.Assertions.*;

import com.talveno.mobilize.ddsclient.core.security.validator.InvalidPeerException;
import com.talveno.mobilize.ddsclient.util.Keytool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class DDSClientSSLSessionVerificationTest {

	@TempDir
	Path dir;

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void peerNameOfARealTlsSession() throws Exception {
		Path ks = Keytool.keystore(dir, "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(ks.toFile())) {
			keys.load(in, Keytool.PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, Keytool.PASS.toCharArray());
		SSLContext serverCtx = SSLContext.getInstance("TLS");
		// The server gets only key managers, because it does not ask the client for a certificate.
		serverCtx.init(kmf.getKeyManagers(), null, null);

		KeyStore trust = KeyStore.getInstance("PKCS12");
		// load(null, null) creates an empty keystore; entries cannot be set before it.
		trust.load(null, null);
		// Trusting just this self-signed certificate lets the handshake succeed without a CA.
		trust.setCertificateEntry("peer", keys.getCertificate("peer"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext clientCtx = SSLContext.getInstance("TLS");
		clientCtx.init(null, tmf.getTrustManagers(), null);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (SSLServerSocket server = (SSLServerSocket) serverCtx.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
			Thread peer = new Thread(() -> {
				try (SSLSocket s = (SSLSocket) server.accept()) {
					s.setSoTimeout(30000);
					InputStream in = s.getInputStream();
					// Reading until end of stream keeps the server side open during the handshake
					// and checks. The loop ends when the client closes or when the 30 s timeout
					// throws.
					while (in.read() != -1) {
					}
				} catch (Exception ignored) {
				}
			});
			peer.setDaemon(true);
			peer.start();

			try (SSLSocket client = (SSLSocket) clientCtx.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
				client.setSoTimeout(30000);
				// The handshake is finished before getSession, so the peer certificates are there
				// for the checks.
				client.startHandshake();
				SSLSession session = client.getSession();

				DDSClientSSLSessionVerification verification = new DDSClientSSLSessionVerification();
				verification.validPeerCertificate(session);
				verification.validPeer("localhost", session);
				// A name that is in neither the CN nor the SAN must raise InvalidPeerException.
				assertThrows(InvalidPeerException.class, () -> verification.validPeer("other.example", session));
			}
			// The client socket is closed by now, which ends the peer's read loop.
			peer.join(30000);
		}
	}

	@Test
	void wildcardHeadOfSeveralCharacters() {
		DDSClientSSLSessionVerification verification = new DDSClientSSLSessionVerification();
		// "ab*" matches "abc" in the first label but not "xbc", and it also matches a name with no
		// dots.
		assertTrue(verification.peerMatchAltNames("abc.b.c", List.of("ab*.b.c"), true));
		assertFalse(verification.peerMatchAltNames("xbc.b.c", List.of("ab*.b.c"), true));
		assertTrue(verification.peerMatchAltNames("abc", List.of("ab*"), true));
	}
}
