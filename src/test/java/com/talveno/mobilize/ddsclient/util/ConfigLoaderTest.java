/*
 * Checks ConfigLoader reading a dds.cfg of "name is value" lines together with the KEY=VALUE ini
 * file that dds.cfg names. The bin and temp directories and the sig properties come from the ini,
 * and the security directory and control port come from dds.cfg. Files are read only when a getter
 * is called. A missing dds.cfg, or a missing default ini when dds.cfg names none, comes out as
 * DdsClientException caused by FileNotFoundException.
 */
package com.talveno.mobilize.ddsclient.util;

import static org.junit.jupiter.api.Assertions.*;

import com.talveno.mobilize.ddsclient.core.exception.DdsClientException;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigLoaderTest {

	@TempDir
	Path dir;

	@Test
	void readsDdsCfgAndTheIniItNames() throws Exception {
		Path ini = dir.resolve("talveno.ini");
		// The ini has a comment line, spaces around "=", and a value that itself holds "=".
		// "SIG_KEY=a=b" must yield "a=b", so the split is at the first "=".
		Files.writeString(ini, "# comment\nDDS_BIN = /opt/dds/bin\nTEMPDIR=/var/tmp/dds\nSIG_KEY=a=b\n");
		Path cfg = dir.resolve("dds.cfg");
		// Leading spaces and quoted values are included to check that both are stripped.
		Files.writeString(cfg, "  Applications configuration file is \"" + ini + "\"\n"
				+ "Process control port is 44\nLog directory is /var/log/dds\n"
				+ "Security directory is \"/opt/dds/security\"\n");

		// The first case uses the shared instance(), and the others build their own ConfigLoader.
		ConfigLoader loader = ConfigLoader.instance();
		loader.setFullPathToDdsCfg(cfg.toString());
		assertEquals("/opt/dds/bin", loader.getDDSBinDir());
		assertEquals("/var/tmp/dds", loader.getTempDir());
		assertEquals("/opt/dds/security", loader.getSecurityDir());
		assertEquals(44, loader.getPcPort());
		assertEquals("a=b", loader.getSigInitProperty("SIG_KEY"));
		String sep = File.separator;
		// The expected directory is DDS_BIN's parent, /opt/dds, plus 3rdparty/jboss/bin. Replacing
		// "/" with the platform separator lets the comparison hold on any OS.
		assertEquals(sep + "opt" + sep + "dds" + sep + "3rdparty" + sep + "jboss" + sep + "bin",
				loader.getDdsCertxDir().replace("/", sep));
	}

	@Test
	void missingDdsCfgIsAClientException() {
		ConfigLoader loader = new ConfigLoader();
		loader.setFullPathToDdsCfg(dir.resolve("absent.cfg").toString());
		// setFullPathToDdsCfg does not fail on a missing file; the first getter does.
		DdsClientException ex = assertThrows(DdsClientException.class, loader::getPcPort);
		assertInstanceOf(FileNotFoundException.class, ex.getCause());
	}

	@Test
	void withoutIniLineTheDefaultIniPathIsRead() throws Exception {
		Path cfg = dir.resolve("dds.cfg");
		Files.writeString(cfg, "Process control port is 44\n");
		ConfigLoader loader = new ConfigLoader();
		loader.setFullPathToDdsCfg(cfg.toString());
		DdsClientException ex = assertThrows(DdsClientException.class, loader::getTempDir);
		assertInstanceOf(FileNotFoundException.class, ex.getCause());
		// With no "Applications configuration file is" line, the loader falls back to this fixed
		// ini path, which appears in the cause's message.
		assertTrue(ex.getCause().getMessage().contains("/usr/talveno/dds/web/talveno.ini"));
	}
}
