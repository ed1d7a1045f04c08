package com.talveno.interactivetransfer.engine;

import static com.talveno.interactivetransfer.engine.TransferEngineJobsTest.data;
import static com.talveno.interactivetransfer.engine.TransferEngineJobsTest.file;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.LockSupport;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.talveno.stubs.FtpFileServer;
import com.talveno.stubs.HttpsFileServer;

/**
 * The https and ftp jobs: TransferEngine run as its main does (a child JVM, since main exits)
 * against the stand-in servers on loopback.
 */
@Timeout(value = 180, unit = TimeUnit.SECONDS)
class HttpsFtpJobsTest {

	private static final long TIME = 1_600_000_000_000L;

	@TempDir
	Path tmp;

	@Test
	void httpsDownloadResumeAndMissingFile() throws Exception {
		Path root = tmp.resolve("srv"), out = tmp.resolve("out");
		byte[] a = data(200_000), b = data(10);
		file(root.resolve("a.bin"), a).toFile().setLastModified(TIME);
		file(root.resolve("sub/x y.txt"), b);
		HttpsFileServer server = new HttpsFileServer(0, root.toFile(), "/files/", Files.createDirectories(tmp.resolve("keys")).toFile());
		try {
			String[] trust = { "-Djavax.net.ssl.trustStore=" + server.getTrustStore(), "-Djavax.net.ssl.trustStorePassword=" + HttpsFileServer.PASS };
			String settings = "url_list=https://127.0.0.1:" + server.getPort() + "/files/\nmode=RECEIVE\ndestination_dir=" + out + "\nfiles=";
			EngineRun run = EngineRun.engine(tmp, trust, settings + "a.bin\\nsub/x y.txt\\nmissing.txt");
			assertEquals(1, run.exit, run.toString());
			assertTrue(run.err.contains("Cannot receive file: missing.txt"), run.toString());
			assertArrayEquals(a, Files.readAllBytes(out.resolve("a.bin")));
			assertArrayEquals(b, Files.readAllBytes(out.resolve("x y.txt")));
			assertEquals(TIME, out.resolve("a.bin").toFile().lastModified());

			// a half-written work file with its checkpoint is resumed with a Range request
			Files.delete(out.resolve("a.bin"));
			Files.write(out.resolve("#work_file#a.bin"), Arrays.copyOf(a, 100_000));
			Files.writeString(out.resolve("#chkpt_file#a.bin"), "100000\n200000\n");
			run = EngineRun.engine(tmp, trust, settings + "a.bin");
			assertEquals(0, run.exit, run.toString());
			assertEquals("100000", run.summary("Bytes Transferred"));
			assertArrayEquals(a, Files.readAllBytes(out.resolve("a.bin")));
			assertFalse(Files.exists(out.resolve("#work_file#a.bin")));
		} finally {
			server.stop();
		}
	}

	@Test
	void httpsRetryNoticesAChangedFileKeepsSizesPast2GbAndFallsBack() throws Exception {
		Path root = tmp.resolve("srv"), out = tmp.resolve("out");
		byte[] old = data(3_000_000), ok = data(10);
		file(root.resolve("a.bin"), old).toFile().setLastModified(TIME);
		file(root.resolve("ok.txt"), ok);
		HttpsFileServer server = new HttpsFileServer(0, root.toFile(), "/files/", Files.createDirectories(tmp.resolve("keys")).toFile()) {
			@Override
			protected void handle(HttpExchange x) throws IOException {
				// big.bin says 3 GB. a.bin's first replies (no Range, or all of it) hold the old bytes; the
				// file then changes (new bytes and time), and the replies break off once the engine has
				// checkpointed the first megabyte.
				String name = x.getRequestURI().getPath().replace("/files/", ""), range = x.getRequestHeaders().getFirst("Range");
				if (!name.equals("big.bin") && !(name.equals("a.bin") && (range == null || range.equals("bytes=0-")))) {
					super.handle(x);
					return;
				}
				x.getResponseHeaders().set("Last-Modified", "Sun, 13 Sep 2020 12:26:40 GMT");
				x.sendResponseHeaders(200, name.equals("big.bin") ? 3_000_000_000L : old.length);
				x.getResponseBody().write(old, 0, 1_200_000);
				x.getResponseBody().flush();
				for (long end = System.currentTimeMillis() + 60_000; !Files.exists(out.resolve("#chkpt_file#" + name)) && System.currentTimeMillis() < end; )
					LockSupport.parkNanos(20_000_000);
				if (name.equals("a.bin") && range == null)
					Files.write(root.resolve("a.bin"), new byte[old.length]);
				throw new IOException("connection dropped");
			}
		};
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		try {
			String[] trust = { "-Djavax.net.ssl.trustStore=" + server.getTrustStore(), "-Djavax.net.ssl.trustStorePassword=" + HttpsFileServer.PASS };
			String url = "https://127.0.0.1:" + server.getPort() + "/files/";
			String settings = "url_list=" + url + "\nmode=RECEIVE\nrestarts=0\ndestination_dir=" + out + "\nfiles=";
			EngineRun run = EngineRun.engine(tmp, trust, settings + "a.bin");
			assertEquals("1", run.summary("Files Skipped"), run.toString());
			assertFalse(Files.exists(out.resolve("a.bin")), run.toString());

			run = EngineRun.engine(tmp, trust, settings + "big.bin\nretries=0");
			assertEquals("3000000000", Files.readAllLines(out.resolve("#chkpt_file#big.bin")).get(1), run.toString());

			// a reply body past 2 GiB is counted whole, so the download completes (the file is sparse)
			long huge = (1L << 31) + 2_000_000;
			try (RandomAccessFile f = new RandomAccessFile(root.resolve("huge.bin").toFile(), "rw")) {
				f.setLength(huge);
			}
			run = EngineRun.engine(tmp, trust, settings + "huge.bin\nretries=0");
			assertEquals(0, run.exit, run.toString());
			assertEquals(huge, Files.size(out.resolve("huge.bin")));
			Files.delete(out.resolve("huge.bin"));

			// an https server that is not there makes the run fall back to the next line of url_list
			run = EngineRun.engine(tmp, trust, "url_list=https://127.0.0.1:" + closed + "/files/\\n" + url + settings.substring(settings.indexOf('\n')) + "ok.txt");
			assertArrayEquals(ok, Files.readAllBytes(out.resolve("ok.txt")), run.toString());
		} finally {
			server.stop();
		}
	}

	@Test
	void ftpDownloadUploadAndWrongPassword() throws Exception {
		Path root = Files.createDirectories(tmp.resolve("srv")), out = tmp.resolve("out"), local = tmp.resolve("local");
		byte[] a = data(50_000), up = data(70_000), one = data(5);
		file(root.resolve("a.bin"), a).toFile().setLastModified(TIME);
		file(local.resolve("up.bin"), up).toFile().setLastModified(TIME);
		file(local.resolve("d/one.txt"), one);
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServer server = FtpFileServer.start(port, root.toFile(), "talveno", "secret");
		try {
			String url = "url_list=ftp://talveno:secret@127.0.0.1:" + port + "/\n";
			EngineRun run = EngineRun.engine(tmp, url + "mode=RECEIVE\nfiles=a.bin\ndestination_dir=" + out);
			assertEquals(0, run.exit, run.toString());
			assertArrayEquals(a, Files.readAllBytes(out.resolve("a.bin")));
			assertEquals(TIME, out.resolve("a.bin").toFile().lastModified());

			run = EngineRun.engine(tmp, url + "mode=SEND\ndestination_dir=in\nfiles=" + local.resolve("up.bin") + "\\n" + local.resolve("d"));
			assertEquals(0, run.exit, run.toString());
			assertArrayEquals(up, Files.readAllBytes(root.resolve("in/up.bin")));
			assertArrayEquals(one, Files.readAllBytes(root.resolve("in/d/one.txt")));
			assertEquals(TIME, root.resolve("in/up.bin").toFile().lastModified());

			run = EngineRun.engine(tmp, url.replace("secret", "wrong") + "mode=RECEIVE\nfiles=a.bin\ndestination_dir=" + out);
			assertEquals(255, run.exit, run.toString());
			assertTrue(run.toString().contains("530"), run.toString());
		} finally {
			server.stop();
		}
	}

	@Test
	void ftpResumesBothWaysWithRest() throws Exception {
		Path root = Files.createDirectories(tmp.resolve("srv")), out = tmp.resolve("out"), local = tmp.resolve("local");
		byte[] a = data(60_000), up = data(80_000);
		file(root.resolve("a.bin"), a);
		file(local.resolve("up.bin"), up);
		file(out.resolve("#work_file#a.bin"), Arrays.copyOf(a, 20_000));
		Files.writeString(out.resolve("#chkpt_file#a.bin"), "20000\n60000\n");
		Files.write(root.resolve("#work_file#up.bin"), Arrays.copyOf(up, 30_000));
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		FtpServer server = FtpFileServer.start(port, root.toFile(), "talveno", "secret");
		try {
			String url = "url_list=ftp://talveno:secret@127.0.0.1:" + port + "/\n";
			EngineRun run = EngineRun.engine(tmp, url + "mode=RECEIVE\nfiles=a.bin\ndestination_dir=" + out);
			assertEquals(0, run.exit, run.toString());
			assertEquals("40000", run.summary("Bytes Transferred"));
			assertArrayEquals(a, Files.readAllBytes(out.resolve("a.bin")));

			run = EngineRun.engine(tmp, url + "mode=SEND\nfiles=" + local.resolve("up.bin"));
			assertEquals(0, run.exit, run.toString());
			assertEquals("50000", run.summary("Bytes Transferred"));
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
		// there are no data stream threads yet: shutdown ends at once, without an error
		assertDoesNotThrow(stream::shutdown);
	}
}
