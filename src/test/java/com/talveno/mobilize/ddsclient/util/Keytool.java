package com.talveno.mobilize.ddsclient.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: makes a key pair and self-signed certificate with the JDK's keytool in a test folder.
 */
public class Keytool {

	public static final String PASS = "changeit";

	/** Runs keytool with the given arguments and returns what it printed. */
	public static String run(Path dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		cmd.add("-J-Duser.language=en");
		cmd.addAll(Arrays.asList(args));
		Path out = dir.resolve("keytool.out");
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile()).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IllegalStateException("keytool timed out");
		}
		String text = Files.readString(out);
		if (p.exitValue() != 0)
			throw new IllegalStateException("keytool failed: " + text);
		return text;
	}

	/** Creates ks.p12 in dir holding alias "peer" for dname; extra args go to -genkeypair. */
	public static Path keystore(Path dir, String dname, String... extra) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("-genkeypair", "-keystore", "ks.p12",
				"-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS, "-alias", "peer",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", dname));
		args.addAll(Arrays.asList(extra));
		run(dir, args.toArray(new String[0]));
		return dir.resolve("ks.p12");
	}

	/** Exports the certificate of alias "peer" from ks.p12 in dir as PEM text. */
	public static String pem(Path dir) throws Exception {
		run(dir, "-exportcert", "-rfc", "-keystore", "ks.p12", "-storepass", PASS, "-alias", "peer", "-file", "cert.pem");
		return Files.readString(dir.resolve("cert.pem"));
	}
}
