/*
 * Stand-in for an HTTPS web server that HTTPStream downloads from (https:// URLs in url_list).
 * It serves the files of one folder under a URL prefix on 127.0.0.1 with the JDK's HttpsServer:
 * GET only, Content-Length always, Last-Modified (RFC 1123, the file's time), and "Range: bytes=n-"
 * answered with 206 and Content-Range; a missing file gets 404. Path segments are decoded as URL
 * paths are ("%20" is a space, '+' is a plus).
 * Its RSA key and certificate (SAN ip:127.0.0.1, dns:localhost) are made with the JDK's keytool at
 * start in a key folder; trust.p12 there holds the certificate for the client JVM:
 *   java -Djavax.net.ssl.trustStore=<keys>/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit ...
 *
 *   HttpsFileServer --root <dir> [--port 8443] [--prefix /files/] [--keys <dir>]
 */
package com.talveno.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class HttpsFileServer {

	public static final String PASS = "changeit";
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File root;
	private final String prefix;
	private final File trustStore;
	private final HttpsServer server;
	private final ExecutorService workers;

	/** Makes the key folder's keys if they are not there, and starts serving root under prefix. */
	public HttpsFileServer(int port, File root, String prefix, File keys) throws Exception {
		this.root = root;
		this.prefix = prefix.endsWith("/") ? prefix : prefix + "/";
		File keyStore = new File(keys, "server.p12");
		trustStore = new File(keys, "trust.p12");
		if (!keyStore.exists() || !trustStore.exists()) {
			keytool(keys, "-genkeypair", "-keystore", keyStore.getName(), "-storetype", "PKCS12",
					"-storepass", PASS, "-keypass", PASS, "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost");
			keytool(keys, "-exportcert", "-keystore", keyStore.getName(), "-storepass", PASS,
					"-alias", "server", "-file", "server.cer");
			keytool(keys, "-importcert", "-noprompt", "-keystore", trustStore.getName(), "-storetype", "PKCS12",
					"-storepass", PASS, "-alias", "server", "-file", "server.cer");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		workers = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "HttpsFileServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(workers);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The PKCS12 store (password "changeit") holding the server's certificate, for javax.net.ssl.trustStore. */
	public File getTrustStore() {
		return trustStore;
	}

	public void stop() {
		server.stop(0);
		workers.shutdownNow();
	}

	protected void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getRawPath();
			File file = null;
			// Any method but GET, HEAD included, ends up with 404 here, where a web server would
			// answer HEAD with the headers and other methods with 405.
			if (x.getRequestMethod().equals("GET") && path.startsWith(prefix)) {
				file = root;
				for (String part : path.substring(prefix.length()).split("/")) {
					String name = URLDecoder.decode(part.replace("+", "%2B"), StandardCharsets.UTF_8);
					if (name.isEmpty() || name.equals(".") || name.equals(".."))
						continue;
					file = new File(file, name);
				}
			}
			// A folder also gets 404, since there is no index page or listing.
			if (file == null || !file.isFile()) {
				x.sendResponseHeaders(404, -1);
				return;
			}
			long length = file.length();
			long from = 0, to = length - 1;
			int status = 200;
			// Conditional headers such as If-Range and If-Modified-Since are ignored, so the stub
			// never answers 304 and serves a range even when the file changed after the client's
			// copy.
			String range = x.getRequestHeaders().getFirst("Range");
			// Only a single "bytes=from-" or "bytes=from-to" range matches, so a suffix range such
			// as "bytes=-500" or a list of ranges falls through to a full 200 answer, where a web
			// server would answer 206.
			Matcher m = range == null ? null : RANGE.matcher(range.trim());
			if (m != null && m.matches()) {
				from = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty())
					to = Math.min(to, Long.parseLong(m.group(2)));
				if (from >= length || from > to) {
					x.getResponseHeaders().set("Content-Range", "bytes */" + length);
					x.sendResponseHeaders(416, -1);
					return;
				}
				status = 206;
				x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
			}
			x.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
					.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
			x.getResponseHeaders().set("Accept-Ranges", "bytes");
			long count = length == 0 ? 0 : to - from + 1;
			x.sendResponseHeaders(status, count == 0 ? -1 : count);
			if (count > 0) {
				try (InputStream in = new FileInputStream(file); OutputStream out = x.getResponseBody()) {
					in.skipNBytes(from);
					byte[] buf = new byte[64 * 1024];
					int n;
					while (count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0) {
						out.write(buf, 0, n);
						count -= n;
					}
				}
			}
		} finally {
			x.close();
		}
	}

	private static void keytool(File dir, String... args) throws Exception {
		String[] cmd = new String[args.length + 2];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		cmd[1] = "-J-Duser.language=en";
		System.arraycopy(args, 0, cmd, 2, args.length);
		File out = new File(dir, "keytool.out");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IOException("keytool timed out");
		}
		if (p.exitValue() != 0)
			throw new IOException("keytool failed: " + Files.readString(out.toPath()));
	}

	public static void main(String[] args) throws Exception {
		int port = 8443;
		File root = null, keys = null;
		String prefix = "/files/";
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[i + 1]); break;
			case "--root": root = new File(args[i + 1]); break;
			case "--prefix": prefix = args[i + 1]; break;
			case "--keys": keys = new File(args[i + 1]); break;
			default: root = null; i = args.length;
			}
		}
		if (root == null || !root.isDirectory()) {
			System.err.println("usage: HttpsFileServer --root <dir> [--port 8443] [--prefix /files/] [--keys <dir>]");
			System.exit(2);
		}
		if (keys == null)
			keys = Files.createTempDirectory("httpsfileserver").toFile();
		keys.mkdirs();
		HttpsFileServer s = new HttpsFileServer(port, root, prefix, keys);
		System.out.println("Serving " + root.getAbsolutePath() + " at https://127.0.0.1:" + s.getPort() + s.prefix);
		System.out.println("Client JVM: -Djavax.net.ssl.trustStore=" + s.getTrustStore().getAbsolutePath()
				+ " -Djavax.net.ssl.trustStorePassword=" + PASS);
		Thread.currentThread().join();
	}
}
