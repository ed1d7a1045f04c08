package com.talveno.interactivetransfer.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.talveno.stubs.FtpFileServer;
import com.talveno.stubs.HttpsFileServer;

/**
 * The https and ftp jobs: TransferEngine run as its main does (a child JVM, since main exits)
 * against the stand-in servers on loopback.
 */
@Timeout(value = 180, unit = TimeUnit.SECONDS)
class HttpsFtpJobsTest {

	private static final String KEY = "com.talveno.interactivetransfer.engine.";
	private static final long TIME = 1_600_000_000_000L;

	@TempDir
	Path tmp;

	private String output;

	/** Runs TransferEngine on the settings in a child JVM; returns its exit code, output in {@link #output}. */
	private int run(String settings, String... jvmArgs) throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("run"));
		Files.writeString(dir.resolve("settings.properties"), settings);
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(Arrays.asList(jvmArgs));
		cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), TransferEngine.class.getName(), "settings.properties"));
		Path log = dir.resolve("out.txt");
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor();
			throw new AssertionError("TransferEngine did not end: " + Files.readString(log));
		}
		output = Files.readString(log);
		return p.exitValue();
	}

	private static byte[] file(Path path, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		Files.createDirectories(path.getParent());
		Files.write(path, data);
		path.toFile().setLastModified(TIME);
		return data;
	}

	@Test
	void httpsDownloadResumeAndMissingFile() throws Exception {
		Path root = tmp.resolve("srv"), out = tmp.resolve("out");
		byte[] a = file(root.resolve("a.bin"), 200_000);
		byte[] b = file(root.resolve("sub/x y.txt"), 10);
		HttpsFileServer server = new HttpsFileServer(0, root.toFile(), "/files/", Files.createDirectories(tmp.resolve("keys")).toFile());
		try {
			String[] trust = { "-Djavax.net.ssl.trustStore=" + server.getTrustStore(), "-Djavax.net.ssl.trustStorePassword=" + HttpsFileServer.PASS };
			String settings = KEY + "url_list=https://127.0.0.1:" + server.getPort() + "/files/\n" + KEY + "mode=RECEIVE\n"
					+ KEY + "destination_dir=" + out + "\n" + KEY + "files=";
			assertEquals(1, run(settings + "a.bin\\nsub/x y.txt\\nmissing.txt\n", trust), output);
			assertTrue(output.contains("Cannot receive file: missing.txt"), output);
			assertArrayEquals(a, Files.readAllBytes(out.resolve("a.bin")));
			assertArrayEquals(b, Files.readAllBytes(out.resolve("x y.txt")));
			assertEquals(TIME, out.resolve("a.bin").toFile().lastModified());

			// a half-written work file with its checkpoint is resumed with a Range request
			Files.delete(out.resolve("a.bin"));
			Files.write(out.resolve("#work_file#a.bin"), Arrays.copyOf(a, 100_000));
			Files.writeString(out.resolve("#chkpt_file#a.bin"), "100000\n200000\n");
			assertEquals(0, run(settings + "a.bin\n", trust), output);
			assertTrue(output.contains("Bytes Transferred:        100000"), output);
			assertArrayEquals(a, Files.readAllBytes(out.resolve("a.bin")));
			assertFalse(Files.exists(out.resolve("#work_file#a.bin")));
		} finally {
			server.stop();
		}
	}

	@Test
	void ftpDownloadUploadAndWrongPassword() throws Exception {
		Path root = Files.createDirectories(tmp.resolve("srv")), out = tmp.resolve("out"), local = tmp.resolve("local");
		byte[] a = file(root.resolve("a.bin"), 50_000);
		byte[] up = file(local.resolve("up.bin"), 70_000);
		byte[] one = file(local.resolve("d/one.txt"), 5);
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServer server = FtpFileServer.start(port, root.toFile(), "talveno", "secret");
		try {
			String url = KEY + "url_list=ftp://talveno:secret@127.0.0.1:" + port + "/\n";
			assertEquals(0, run(url + KEY + "mode=RECEIVE\n" + KEY + "files=a.bin\n" + KEY + "destination_dir=" + out + "\n"), output);
			assertArrayEquals(a, Files.readAllBytes(out.resolve("a.bin")));
			assertEquals(TIME, out.resolve("a.bin").toFile().lastModified());

			assertEquals(0, run(url + KEY + "mode=SEND\n" + KEY + "destination_dir=in\n"
					+ KEY + "files=" + local.resolve("up.bin") + "\\n" + local.resolve("d") + "\n"), output);
			assertArrayEquals(up, Files.readAllBytes(root.resolve("in/up.bin")));
			assertArrayEquals(one, Files.readAllBytes(root.resolve("in/d/one.txt")));
			assertEquals(TIME, root.resolve("in/up.bin").toFile().lastModified());

			assertEquals(255, run(url.replace("secret", "wrong") + KEY + "mode=RECEIVE\n" + KEY + "files=a.bin\n"
					+ KEY + "destination_dir=" + out + "\n"), output);
			assertTrue(output.contains("530"), output);
		} finally {
			server.stop();
		}
	}

	@Test
	void ftpResumesBothWaysWithRest() throws Exception {
		Path root = Files.createDirectories(tmp.resolve("srv")), out = tmp.resolve("out"), local = tmp.resolve("local");
		byte[] a = file(root.resolve("a.bin"), 60_000);
		byte[] up = file(local.resolve("up.bin"), 80_000);
		Files.createDirectories(out);
		Files.write(out.resolve("#work_file#a.bin"), Arrays.copyOf(a, 20_000));
		Files.writeString(out.resolve("#chkpt_file#a.bin"), "20000\n60000\n");
		Files.write(root.resolve("#work_file#up.bin"), Arrays.copyOf(up, 30_000));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServer server = FtpFileServer.start(port, root.toFile(), "talveno", "secret");
		try {
			String url = KEY + "url_list=ftp://talveno:secret@127.0.0.1:" + port + "/\n";
			assertEquals(0, run(url + KEY + "mode=RECEIVE\n" + KEY + "files=a.bin\n" + KEY + "destination_dir=" + out + "\n"), output);
			assertTrue(output.contains("Bytes Transferred:        40000"), output);
			assertArrayEquals(a, Files.readAllBytes(out.resolve("a.bin")));

			assertEquals(0, run(url + KEY + "mode=SEND\n" + KEY + "files=" + local.resolve("up.bin") + "\n"), output);
			assertTrue(output.contains("Bytes Transferred:        50000"), output);
			assertArrayEquals(up, Files.readAllBytes(root.resolve("up.bin")));
			assertFalse(Files.exists(root.resolve("#work_file#up.bin")));
		} finally {
			server.stop();
		}
	}

	@Test
	void httpShutdownBeforeTransfer() throws Exception {
		TransferEngine engine = new TransferEngine();
		engine.setMode(TransferMode.RECEIVE);
		HTTPStream stream = new HTTPStream(engine, new TransferInstance(engine, new URL("https://127.0.0.1:1/files/")));
		stream.shutdown();
	}
}
