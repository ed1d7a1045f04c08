/*
 * Tests the tunnel server end to end and several of its services directly. start writes dds.cfg
 * and a tunnel.properties that lists four services, then launches BootStrap in a child JVM. Tests
 * connect to a Plain protocol port and expect their bytes to reach the process-control port, where
 * ProcessControlEcho sends them back. Rewriting dds.cfg while the server runs must open, move or
 * close acceptors. tearDown kills the child and closes the echo after each test so neither
 * outlives it. connect and await keep retrying for up to 15 s because the server starts and
 * applies changes in the background.
 */
package com.talveno.tunnel;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talveno.stubs.ProcessControlEcho;
import com.talveno.tunnel.services.configuration.DDSConfigurationService;
import com.talveno.tunnel.services.event.Event;
import com.talveno.tunnel.services.event.EventListener;
import com.talveno.tunnel.services.event.EventMask;
import com.talveno.tunnel.services.event.EventService;
import com.talveno.tunnel.services.event.events.ServiceStarted;
import com.talveno.tunnel.services.event.events.ServiceStopped;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the real server (BootStrap.main with a tunnel.properties) in its own JVM whose working
 * directory is run/bin in a temporary folder, so DDSConfigurationService finds the test's
 * ../../dds.cfg there, as it does for the README layout. The EventService, EventMask and
 * DDSConfigurationService cases run in this JVM.
 */
@Timeout(30)
class BootStrapTest {

	@TempDir
	Path dir;
	/**
	 * The child JVM; it stays null in tests that run services in this JVM only.
	 */
	private Process server;
	private ProcessControlEcho echo;

	@AfterEach
	void tearDown() throws Exception {
		if (server != null) {
			// Waiting up to 10 s after the forced kill lets the child release its ports before the
			// next test.
			server.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
		if (echo != null) {
			echo.close();
		}
	}

	@Test
	void forwardsPlainPortToProcessControlPort() throws Exception {
		int plain = freePort(), target = freePort();
		// The echo listens before the server starts, so forwarding finds a target from the first
		// connection.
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
		// The child reads this same file as ../../dds.cfg, so the rewrite must make it rebind.
		Files.writeString(dir.resolve("dds.cfg"), "Protocol server for Plain uses port " + newPort + "\nProcess control port is " + target + "\n");
		// connect inside exchange retries until the new port accepts.
		assertEquals("after", exchange(newPort, "after"));
		// Once the old acceptor is closed, connecting is refused with a ConnectException.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", oldPort).close());
	}

	@Test
	void clientModeConnectLineGoesThroughRelayEntry() throws Exception {
		int plain = freePort(), client = freePort(), target = freePort();
		echo = new ProcessControlEcho(target);
		// The relay entry for "peer" points back at this server's own Plain port, so the
		// client-mode path ends at the same echo, and the whole text, connect line included, comes
		// back.
		start("Protocol server for Plain uses port " + plain + "\nProtocol client for Plain uses port " + client
				+ "\nProcess control port is " + target + "\nHTTP relay for peer is 127.0.0.1 port=" + plain + "\n");
		// The connect line and the data go in one write, so the first read holds both.
		assertEquals("connect peer x\nhello\n", exchange(client, "connect peer x\nhello\n"));
	}

	@Test
	void targetDownClosesClientConnection() throws Exception {
		int plain = freePort(), target = freePort();
		// No echo is started here, so nothing listens on the target, and the server must close the
		// accepted client; read returns -1.
		start("Protocol server for Plain uses port " + plain + "\nProcess control port is " + target + "\n");
		try (Socket s = connect(plain)) {
			s.setSoTimeout(10000);
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	void targetCloseEndsTheSessionAtOnce() throws Exception {
		int plain = freePort();
		try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			start("Protocol server for Plain uses port " + plain + "\nProcess control port is " + target.getLocalPort() + "\n");
			try (Socket s = connect(plain)) {
				// The forwarded connection is accepted and closed at once, so the server sees the
				// target end the session.
				target.accept().close();
				// Well before the 65 s inactivity timeout.
				s.setSoTimeout(20000);
				assertEquals(-1, s.getInputStream().read());
			}
		}
	}

	@Test
	void removedProtocolLinesCloseTheirAcceptors() throws Exception {
		int plain = freePort(), http = freePort(), target = freePort();
		echo = new ProcessControlEcho(target);
		start("Protocol server for Plain uses port " + plain + "\nProtocol server for Http uses port " + http
				+ "\nProcess control port is " + target + "\n");
		// A connect and close on the Http port shows that acceptor is up before its line is
		// removed.
		connect(http).close();
		assertEquals("both", exchange(plain, "both"));
		Files.writeString(dir.resolve("dds.cfg"), "Protocol server for Plain uses port " + plain + "\nProcess control port is " + target + "\n");
		// refuses counts any IOException, not only a refused connection, as closed.
		await(() -> refuses(http));
		assertEquals("plain", exchange(plain, "plain"));
		Files.writeString(dir.resolve("dds.cfg"), "Process control port is " + target + "\n");
		// With no protocol lines left, the Plain acceptor must close as well.
		await(() -> refuses(plain));
	}

	@Test
	void ddsConfigurationKeepsItsValuesOnABadPortAndResumesAfterPause() throws Exception {
		// The service publishes each reload through the EventService.
		new EventService().init();
		Path cfg = Files.writeString(dir.resolve("dds.cfg"), "Process control port is 1\n");
		DDSConfigurationService dds = new DDSConfigurationService();
		try {
			dds.init();
		} catch (Exception noConfigFileHere) {
			// init looks only at /etc/dds.conf and ../../dds.cfg; the file is set below.
		}
		// This relies on the private field's name; if it is renamed, this throws
		// NoSuchFieldException.
		Field file = DDSConfigurationService.class.getDeclaredField("ddsConfigFilename");
		file.setAccessible(true);
		file.set(dds, cfg.toString());
		dds.start();
		// 99999999999 is beyond int range, so this reload must fail and keep the old values: the
		// port stays 1, not 2.
		Files.writeString(cfg, "HTTP relay for x is h port=99999999999\nProcess control port is 2\n");
		dds.reloadConfigurationValues();
		assertEquals(1, dds.getValue("Process control port"));
		// Each load closes the file it read.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			assertFalse(fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(cfg.toAbsolutePath());
				} catch (IOException closedMeanwhile) {
					return false;
				}
			}));
		}
		// The service is paused and then started again, which must not throw.
		dds.pause();
		assertDoesNotThrow(dds::start);
		try {
			// Rewritten until the resumed watcher sees a change of the file's time.
			await(() -> rewrite(cfg, "Process control port is 3\n") && Integer.valueOf(3).equals(dds.getValue("Process control port")));
		} finally {
			// stop runs in the finally so the watcher does not outlive the test.
			dds.stop();
		}
	}

	@Test
	void eventServiceDeliversByEachListenersMask() throws Exception {
		EventService events = new EventService();
		events.init();
		// The lists are CopyOnWriteArrayList because the dispatcher adds to them while the test
		// thread reads them.
		List<Class<?>> started = new CopyOnWriteArrayList<>(), stopped = new CopyOnWriteArrayList<>();
		EventListener onStarted = e -> started.add(e.getBase()), onStopped = e -> stopped.add(e.getBase()), none = e -> { };
		EventMask startedMask = new EventMask(), stoppedMask = new EventMask();
		startedMask.addEvent(ServiceStarted.class);
		stoppedMask.addEvent(ServiceStopped.class);
		events.subscribe(onStarted, startedMask);
		events.subscribe(onStopped, stoppedMask);
		EventService.publishEvent(ServiceStarted.class, "a");
		EventService.publishEvent(ServiceStopped.class, "b");
		await(() -> !started.isEmpty() && !stopped.isEmpty());
		// One dispatcher delivers in order, so a ServiceStarted for onStopped would be there first.
		assertEquals(List.of(ServiceStopped.class), stopped);
		// A null mask is allowed: subscribing again and unsubscribing must work with it.
		events.subscribe(none, null);
		events.subscribe(none, null);
		assertDoesNotThrow(() -> events.unsubscribe(none));
	}

	@Test
	void eventMaskScansEventClassesUnderAPathWithASpace() throws Exception {
		Path classes = Path.of(BootStrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path copy = Files.createDirectories(dir.resolve("with space"));
		try (Stream<Path> files = Files.walk(classes.resolve("com/talveno/tunnel"))) {
			// Files.walk also yields directories. Copying one creates an empty directory, and its
			// parents are created first.
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.createDirectories(copy.resolve(classes.relativize(f).toString()).getParent());
				Files.copy(f, copy.resolve(classes.relativize(f).toString()));
			}
		}
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		// With the platform loader as parent, the test's own classes are hidden, so EventMask and
		// its enum load from the copy under the path with a space.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {copy.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
			// EventMask scans the directories of the context class loader.
			Thread.currentThread().setContextClassLoader(loader);
			Class<?> severity = loader.loadClass(Event.Severity.class.getName());
			Object mask = loader.loadClass(EventMask.class.getName()).getConstructor(severity)
					.newInstance(severity.getEnumConstants()[Event.Severity.FINEST.ordinal()]);
			Method getEventMask = mask.getClass().getDeclaredMethod("getEventMask");
			// setAccessible lets the test call getEventMask whatever its access.
			getEventMask.setAccessible(true);
			// A non-empty list means the scan found event classes even though the path contains a
			// space.
			assertFalse(((List<?>) getEventMask.invoke(mask)).isEmpty());
		} finally {
			// The context loader is restored so other code on this thread does not see the copied
			// classes.
			Thread.currentThread().setContextClassLoader(context);
		}
	}

	private void start(String ddsCfg) throws Exception {
		// run/bin is the child's working directory, so ../../dds.cfg from there is the dds.cfg in
		// the temp dir.
		Path bin = Files.createDirectories(dir.resolve("run/bin"));
		Files.writeString(dir.resolve("dds.cfg"), ddsCfg);
		String pkg = "com.talveno.tunnel.services.";
		Files.writeString(bin.resolve("tunnel.properties"),
				"com.talveno.tunnel.loadService=" + pkg + "event.EventService\n"
				+ "com.talveno.tunnel.loadService=" + pkg + "configuration.DDSConfigurationService\n"
				+ "com.talveno.tunnel.loadService=" + pkg + "protocol.ProtocolService\n"
				+ "com.talveno.tunnel.loadService=" + pkg + "acceptor.AcceptorService\n");
		// The child's classpath is only the directory BootStrap was loaded from.
		String classes = Path.of(BootStrap.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		// The child's output and errors go to server.log in the temp dir, where a failing run can
		// be examined.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classes, BootStrap.class.getName(), "tunnel.properties")
				.directory(bin.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("server.log").toFile()).start();
	}

	/** Connects once the port accepts, retrying while the server starts or rebinds. */
	private static Socket connect(int port) throws Exception {
		// Only ConnectException is retried, every 100 ms for up to 15 s; other IO errors propagate
		// at once.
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

	private static void await(BooleanSupplier state) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (!state.getAsBoolean()) {
			// After 15 s the assertion fails the test with this message.
			assertTrue(System.currentTimeMillis() < deadline, "state not reached within 15 s");
			Thread.sleep(100);
		}
	}

	private static boolean refuses(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * rewrite returns true so it can sit in the && inside await, and each poll rewrites the file
	 * so its modification time keeps changing.
	 */
	private static boolean rewrite(Path file, String text) {
		try {
			Files.writeString(file, text);
			return true;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The socket is closed on return, so the port is free for the server or the echo to bind.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
