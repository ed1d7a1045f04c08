package com.talveno.tunnel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talveno.stubs.ProcessControlEcho;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the real server (BootStrap.main with a tunnel.properties) in its own JVM whose working
 * directory is run/bin in a temporary folder, so DDSConfigurationService finds the test's
 * ../../dds.cfg there, as it does for the README layout.
 */
@Timeout(30)
class BootStrapTest {

	@TempDir
	Path dir;
	private Process server;
	private ProcessControlEcho echo;

	@AfterEach
	void tearDown() throws Exception {
		if (server != null) {
			server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		if (echo != null) {
			echo.close();
		}
	}

	@Test
	void forwardsPlainPortToProcessControlPort() throws Exception {
		int plain = freePort(), target = freePort();
		echo = new ProcessControlEcho(target);
		start("Protocol server for Plain uses port " + plain + "\nProcess control port is " + target + "\n");
		assertEquals("hello", exchange(plain, "hello"));
	}

	@Test
	void portChangeInDdsCfgMovesTheAcceptor() throws Exception {
		int oldPort = freePort(), newPort = freePort(), target = freePort();
		echo = new ProcessControlEcho(target);
		start("Protocol server for Plain uses port " + oldPort + "\nProcess control port is " + target + "\n");
		assertEquals("before", exchange(oldPort, "before"));
		Files.writeString(dir.resolve("dds.cfg"), "Protocol server for Plain uses port " + newPort + "\nProcess control port is " + target + "\n");
		assertEquals("after", exchange(newPort, "after"));
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", oldPort).close());
	}

	@Test
	void clientModeConnectLineGoesThroughRelayEntry() throws Exception {
		int plain = freePort(), client = freePort(), target = freePort();
		echo = new ProcessControlEcho(target);
		start("Protocol server for Plain uses port " + plain + "\nProtocol client for Plain uses port " + client
				+ "\nProcess control port is " + target + "\nHTTP relay for peer is 127.0.0.1 port=" + plain + "\n");
		// The connect line and the data go in one write, so the first read holds both.
		assertEquals("connect peer x\nhello\n", exchange(client, "connect peer x\nhello\n"));
	}

	@Test
	void targetDownClosesClientConnection() throws Exception {
		int plain = freePort(), target = freePort();
		start("Protocol server for Plain uses port " + plain + "\nProcess control port is " + target + "\n");
		try (Socket s = connect(plain)) {
			s.setSoTimeout(10000);
			assertEquals(-1, s.getInputStream().read());
		}
	}

	private void start(String ddsCfg) throws Exception {
		Path bin = Files.createDirectories(dir.resolve("run/bin"));
		Files.writeString(dir.resolve("dds.cfg"), ddsCfg);
		String pkg = "com.talveno.tunnel.services.";
		Files.writeString(bin.resolve("tunnel.properties"),
				"com.talveno.tunnel.loadService=" + pkg + "event.EventService\n"
				+ "com.talveno.tunnel.loadService=" + pkg + "configuration.DDSConfigurationService\n"
				+ "com.talveno.tunnel.loadService=" + pkg + "protocol.ProtocolService\n"
				+ "com.talveno.tunnel.loadService=" + pkg + "acceptor.AcceptorService\n");
		String classes = Path.of(BootStrap.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classes, BootStrap.class.getName(), "tunnel.properties")
				.directory(bin.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("server.log").toFile()).start();
	}

	/** Connects once the port accepts, retrying while the server starts or rebinds. */
	private static Socket connect(int port) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > deadline) throw e;
				Thread.sleep(100);
			}
		}
	}

	private static String exchange(int port, String text) throws Exception {
		byte[] sent = text.getBytes(StandardCharsets.US_ASCII);
		try (Socket s = connect(port)) {
			s.setSoTimeout(10000);
			s.getOutputStream().write(sent);
			InputStream in = s.getInputStream();
			byte[] got = new byte[sent.length];
			int n = 0, r = 0;
			while (n < got.length && (r = in.read(got, n, got.length - n)) > 0) n += r;
			return new String(got, 0, n, StandardCharsets.US_ASCII);
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
