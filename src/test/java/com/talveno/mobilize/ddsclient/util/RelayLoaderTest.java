/*
 * Checks DdsConfigLoader and RelayLoader against one dds.cfg written once for the class.
 * RelayLoader returns the relays on a host's own "Proxy for" line, or those of the "Proxies for *"
 * line for other hosts, each rendered with Relay.toText. The missing-file case runs first because
 * of the static cache.
 */
package com.talveno.mobilize.ddsclient.util;

import static org.junit.jupiter.api.Assertions.*;

import com.talveno.mobilize.ddsclient.core.Relay;
import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Ordered: DdsConfigLoader keeps the last dds.cfg read in a static cache, which a missing file does not clear. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RelayLoaderTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void writeDdsCfg() throws Exception {
		Files.writeString(dir.resolve("dds.cfg"), "Install directory is \"/opt/dds\"\n"
				+ "Security directory is /opt/dds/security\n"
				+ "Process control port is 44\n"
				+ "Proxy for pc1 is relay.example port=44, 127.0.0.1 port=55000\n"
				+ "Proxies for * are wild.example port=8080\n");
	}

	private static List<String> relays(String host) {
		RelayLoader loader = new RelayLoader();
		loader.setTargetPcHost(host);
		return loader.loadRelays().stream().map(Relay::toText).collect(Collectors.toList());
	}

	@Test
	@Order(1)
	void missingDdsCfg() {
		DdsConfigLoader.instance().setFullPathToDdsCfg(dir.resolve("absent.cfg").toString());
		// With no dds.cfg, loadRelays returns an empty list instead of throwing, while getPcPort
		// throws.
		assertEquals(List.of(), relays("pc1"));
		assertThrows(DdsClientException.class, DdsConfigLoader.instance()::getPcPort);
	}

	@Test
	@Order(2)
	void readsDdsCfgAndRelaysOfAHost() throws Exception {
		DdsConfigLoader cfg = DdsConfigLoader.instance();
		cfg.setFullPathToDdsCfg(dir.resolve("dds.cfg").toString());
		// getDDSBinDir comes from the "Install directory" line, with its quotes removed.
		assertEquals("/opt/dds", cfg.getDDSBinDir());
		assertEquals("/opt/dds/security", cfg.getSecurityDir());
		assertEquals(44, cfg.getPcPort());

		assertEquals(List.of("relay.example port=44", "127.0.0.1 port=55000"), relays("pc1"));
		// pc2 has no line of its own, so the "*" entry applies.
		assertEquals(List.of("wild.example port=8080"), relays("pc2"));
	}
}
