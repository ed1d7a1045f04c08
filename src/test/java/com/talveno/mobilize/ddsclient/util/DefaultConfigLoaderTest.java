/*
 * Round-trips a shell-style defaults file. DefaultConfigLoader reads DEF_ values and indexed
 * Relay, Tunnel and Grant entries, writeDefaultConfiguration writes the edits back, and a fresh
 * loader reads them again. The shebang line and the block that starts at the BEGIN DDSPKG.INF
 * marker must come through the rewrite unchanged. A missing file surfaces as DdsClientException
 * with FileNotFoundException two causes deep.
 */
package com.talveno.mobilize.ddsclient.util;

import static org.junit.jupiter.api.Assertions.*;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultConfigLoaderTest {

	@TempDir
	Path dir;

	@Test
	void loadEditWriteAndReadBack() throws Exception {
		Path file = dir.resolve("defaults.sh");
		// "Tunnel[1]=t1 port=5" must keep its whole value, space included. "Grant[1]=" must give
		// one empty entry, not an empty list.
		Files.writeString(file, "#!/bin/sh\nDEF_agent_port=49221\nDEF_udpmsg=on\nRelay[1]=r1\n"
				+ "Tunnel[1]=t1 port=5\nGrant[1]=\n"
				+ "-----BEGIN DDSPKG.INF-----\npkg-line\n");

		DefaultConfigLoader loader = new DefaultConfigLoader(file.toString());
		assertEquals("49221", loader.getAgentPort());
		assertEquals(List.of("r1"), loader.getRelays());
		loader.setAgentPort("50000");
		loader.setRelays(List.of("r2", "r3"));
		loader.writeDefaultConfiguration();

		List<String> lines = Files.readAllLines(file);
		assertEquals("#!/bin/sh", lines.get(0));
		assertEquals(List.of("-----BEGIN DDSPKG.INF-----", "pkg-line"), lines.subList(lines.size() - 2, lines.size()));
		DefaultConfigLoader back = new DefaultConfigLoader(file.toString());
		assertEquals("50000", back.getAgentPort());
		// DEF_udpmsg was not edited, yet it must survive the rewrite as "on".
		assertEquals("on", back.getUdpMsg());
		assertEquals(List.of("r2", "r3"), back.getRelays());
		assertEquals(List.of("t1 port=5"), back.getTunnels());
		assertEquals(List.of(""), back.getGrants());
	}

	@Test
	void missingFileIsAClientException() {
		DefaultConfigLoader loader = new DefaultConfigLoader(dir.resolve("absent").toString());
		DdsClientException ex = assertThrows(DdsClientException.class, loader::getAgentPort);
		// The FileNotFoundException is the cause of the cause, because it is wrapped twice.
		assertInstanceOf(FileNotFoundException.class, ex.getCause().getCause());
	}
}
