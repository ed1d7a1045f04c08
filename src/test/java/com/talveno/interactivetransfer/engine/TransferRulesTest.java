/*
 * Checks TransferEngine's transfer rules against a TransferAgent stub that runs on a loopback port
 * and keeps its files under a temporary root directory. Each test builds newline-separated
 * key=value settings, passes them through EngineRun.settings, and runs the engine. It then checks
 * the files on disk, the completion status or the first queued error. The run helper covers the
 * usual load, start and wait sequence. Tests that need engine setters between loading and starting
 * do those steps by hand. Each agent is closed in a finally block, so a failed assertion still
 * frees its port.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.decryptionapi.PassPhrase;
import com.talveno.interactivetransfer.engine.exceptions.MissingConfigurationException;
import com.talveno.stubs.TransferAgent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.talveno.interactivetransfer.engine.TransferEngineJobsTest.data;
import static com.talveno.interactivetransfer.engine.TransferEngineJobsTest.file;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the jobs rest on: directory handling, skip and resume, the required settings, and
 * errors that must end a run.
 */
@Timeout(120)
class TransferRulesTest {

    /**
     * Blocks until the transfer ends and discards the status that waitForTransfer returns, so
     * callers read getCompletionStatus or getErrorList on the engine it hands back.
     */
    static TransferEngine run(String settings) throws Exception {
        TransferEngine engine = new TransferEngine();
        engine.loadSettings(EngineRun.settings(settings));
        engine.startTransfer();
        engine.waitForTransfer();
        return engine;
    }

    @Test
    void directoryHandlingModesNameFilesOnBothSides(@TempDir Path dir) throws Exception {
        file(dir.resolve("in/dir/sub/x.txt"), "x".getBytes());
        file(dir.resolve("root/docs/sub/y.txt"), "y".getBytes());
        // The agent's files live under root, so uploads are checked for there and downloads are
        // read from there.
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), false, null, null, 0);
        agent.start(0);
        try {
            // The URL takes its port from getPort() after start, not from a fixed number.
            String url = "url_list=plain://127.0.0.1:" + agent.getPort() + "/\nrestarts=0\n";
            // sending: PATH (the default) keeps the listed directory's name, FULL the whole path
            run(url + "mode=SEND\ndestination_dir=up\nfiles=" + dir.resolve("in/dir"));
            assertTrue(Files.exists(dir.resolve("root/up/dir/sub/x.txt")));
            run(url + "mode=SEND\ndir_handling_mode=FULL\nfiles=" + dir.resolve("in/dir"));
            // With FULL, the whole absolute source path is rebuilt under root; substring(1) drops
            // the leading '/' so resolve appends rather than replaces, e.g. /tmp/j1 becomes
            // root/tmp/j1/in/dir/sub/x.txt.
            assertTrue(Files.exists(dir.resolve("root").resolve(dir.toString().substring(1)).resolve("in/dir/sub/x.txt")));
            // receiving: FULL (the default) keeps the remote path, PATH starts at the listed entry
            run(url + "mode=RECEIVE\ndestination_dir=" + dir.resolve("full") + "\nfiles=docs/sub");
            assertTrue(Files.exists(dir.resolve("full/docs/sub/y.txt")));
            // PATH starts from the last listed element, so only sub/y.txt appears under path.
            run(url + "mode=RECEIVE\ndir_handling_mode=PATH\ndestination_dir=" + dir.resolve("path") + "\nfiles=docs/sub");
            assertTrue(Files.exists(dir.resolve("path/sub/y.txt")));
        } finally {
            agent.close();
        }
    }

    @Test
    void uploadSkipsOnlySameSizeAndTimeAndResumesAnEncryptedPartialFile(@TempDir Path dir) throws Exception {
        // Two million bytes, so the first run can stop partway through this file and leave
        // big.bin#partial behind.
        byte[] big = data(2000000);
        Path source = file(dir.resolve("in/big.bin"), big);
        Path same = file(dir.resolve("in/same.txt"), "abc".getBytes());
        Path newer = file(dir.resolve("in/newer.txt"), "abc".getBytes());
        // The remote same.txt has the same size, 3 bytes, and the same modification time as the
        // local one, so it must be skipped and keep "xyz".
        Files.setLastModifiedTime(file(dir.resolve("root/same.txt"), "xyz".getBytes()), Files.getLastModifiedTime(same));
        // The remote newer.txt has the same size but is 5000 ms older, so it must be overwritten
        // with "abc".
        file(dir.resolve("root/newer.txt"), "xyz".getBytes()).toFile().setLastModified(newer.toFile().lastModified() - 5000);
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), true, null, null, 900000);
        agent.start(0);
        try {
            // Keys are separated by real newlines, while the escaped "\\n" puts a backslash-n pair
            // inside the single files value to separate its three paths.
            String settings = "url_list=mxtcp://127.0.0.1:" + agent.getPort() + "/\nrestarts=0\nmode=SEND\nfiles=" + same + "\\n" + newer + "\\n" + source;
            TransferEngine cut = new TransferEngine();
            cut.loadSettings(EngineRun.settings(settings));
            cut.setFileEncryptionEnabled(true);
            cut.setFileEncryptionPassword("phrase");
            // The two small files are sent unencrypted, so their plain contents can be compared
            // after the first run.
            cut.setFilesToExcludeFromEncryption(new String[] {same.toString(), newer.toString()});
            cut.startTransfer();
            // The first run is expected to fail, and the assertions below show the small files
            // were already handled and big.bin was left partial.
            assertEquals(TransferListener.CompletionStatus.FAILURE, cut.waitForTransfer());
            assertEquals("xyz", Files.readString(dir.resolve("root/same.txt")));
            assertEquals("abc", Files.readString(dir.resolve("root/newer.txt")));
            assertTrue(Files.exists(dir.resolve("root/big.bin#partial")));

            // A fresh engine with the same settings and password picks up the partial file; no
            // exclusion list is needed because the two small files are now skipped.
            TransferEngine resumed = new TransferEngine();
            resumed.loadSettings(EngineRun.settings(settings));
            resumed.setFileEncryptionEnabled(true);
            resumed.setFileEncryptionPassword("phrase");
            resumed.startTransfer();
            assertEquals(TransferListener.CompletionStatus.SUCCESSFUL, resumed.waitForTransfer());
            // The two skipped small files account for 3 + 3 = 6 bytes, so any count above 6 shows
            // that part of big.bin was skipped too, i.e. resumed rather than resent.
            assertTrue(resumed.getBytesSkipped() > 6, "skipped " + resumed.getBytesSkipped());
            assertEquals(2, resumed.getFilesSkipped());
            // Decrypts the uploaded file at its own path; matching the original then shows the
            // resumed pieces join into one decryptable whole.
            PassPhrase.decrypt(dir.resolve("root/big.bin").toString(), "phrase");
            assertArrayEquals(big, Files.readAllBytes(dir.resolve("root/big.bin")));
        } finally {
            agent.close();
        }
    }

    @Test
    void missingSettingsAreNamedBeforeAnyConnection() throws Exception {
        // Each case gives the settings text and the fully qualified key that must be reported
        // missing: no url_list, an agent_list without user, without password, no files, RECEIVE
        // without destination_dir, and an agent_list without certificateless that needs
        // ca_certificate.
        String[][] cases = {
            {"mode=SEND\nfiles=a", "com.talveno.interactivetransfer.engine.url_list"},
            {"agent_list=127.0.0.1\nfiles=a\npassword=p\ncertificateless=true", "com.talveno.interactivetransfer.engine.user"},
            {"agent_list=127.0.0.1\nfiles=a\nuser=u\ncertificateless=true", "com.talveno.interactivetransfer.engine.password"},
            {"url_list=plain://127.0.0.1:1/", "com.talveno.interactivetransfer.engine.files"},
            {"url_list=plain://127.0.0.1:1/\nmode=RECEIVE\nfiles=a", "com.talveno.interactivetransfer.engine.destination_dir"},
            {"agent_list=127.0.0.1\nfiles=a\nuser=u\npassword=p", "com.talveno.interactivetransfer.engine.ca_certificate"},
        };
        for (String[] c : cases) {
            TransferEngine engine = new TransferEngine();
            engine.loadSettings(EngineRun.settings(c[0]));
            // isValidTransfer reports the gap before any start, and startTransfer then throws at
            // once instead of ending the run through the completion status.
            assertFalse(engine.isValidTransfer(), c[0]);
            MissingConfigurationException e = assertThrows(MissingConfigurationException.class, engine::startTransfer, c[0]);
            assertEquals(c[1], e.getKey());
        }
    }

    @Test
    void unreadableCertificateEndsTheRunAsFailure(@TempDir Path dir) throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port with nothing listening.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The run must still end as FAILURE with the certificate error as the first queued error.
        TransferEngine engine = run("url_list=plain://127.0.0.1:" + port + "/\nrestarts=0\nfiles=" + dir + "\nca_certificate=garbage");
        assertEquals(TransferListener.CompletionStatus.FAILURE, engine.getCompletionStatus());
        assertTrue(engine.getErrorList().peek().getMessage().contains("Unable to read certificate data"));
    }

    @Test
    void urlWithoutSchemeEndsTheRunAsFailure(@TempDir Path dir) throws Exception {
        // Without a scheme before "//", the URL cannot be matched to a protocol.
        TransferEngine engine = run("url_list=localhost/\nrestarts=0\nfiles=" + dir);
        assertEquals(TransferListener.CompletionStatus.FAILURE, engine.getCompletionStatus());
        assertTrue(engine.getErrorList().peek().getMessage().contains("Protocol not supported"));
    }

    @Test
    void certificateValidationChecksTheAgentName(@TempDir Path dir) throws Exception {
        Path a = file(dir.resolve("a.txt"), "a".getBytes());
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), true, null, null, 0);
        agent.start(0);
        try {
            String settings = "certificatevalidate=true\nrestarts=0\nfiles=" + a + "\nurl_list=mxtcp://";
            assertEquals(TransferListener.CompletionStatus.SUCCESSFUL,
                    run(settings + "localhost:" + agent.getPort() + "/").getCompletionStatus());
            // The name before '@' is taken as the expected peer, so "other" against this agent
            // must fail with that name in the message.
            TransferEngine other = run(settings + "other@127.0.0.1:" + agent.getPort() + "/");
            assertEquals(TransferListener.CompletionStatus.FAILURE, other.getCompletionStatus());
            assertTrue(other.getErrorList().peek().getMessage().contains("Peer other does not match"));
        } finally {
            agent.close();
        }
    }

    @Test
    void ddsConfigSettingsSurviveTheConstructor(@TempDir Path dir) throws Exception {
        Path a = file(dir.resolve("a.txt"), "a".getBytes());
        // The .dds_config file is written into the directory that EngineRun.engine runs in, so the
        // engine finds it when it is constructed.
        Files.writeString(dir.resolve(".dds_config"), EngineRun.settings("logging=FINE\nbandwidth_throttle=5000"));
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), false, null, null, 0);
        agent.start(0);
        try {
            EngineRun run = EngineRun.engine(dir, "url_list=plain://127.0.0.1:" + agent.getPort() + "/\nrestarts=0\nfiles=" + a);
            assertEquals(0, run.exit, run.toString());
            // The log file message naming dir shows that the file's logging setting was kept.
            assertTrue(run.err.contains("A log file for this session can be found at: " + dir), run.err);
        } finally {
            agent.close();
        }
    }

    @Test
    void logLevelFromCodeAndABareLogFileNameLetTheRunGoOn(@TempDir Path dir) throws Exception {
        Path a = file(dir.resolve("a.txt"), "a".getBytes());
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), false, null, null, 0);
        agent.start(0);
        try {
            String settings = "url_list=plain://127.0.0.1:" + agent.getPort() + "/\nrestarts=0\nfiles=" + a;
            TransferEngine engine = new TransferEngine();
            engine.loadSettings(EngineRun.settings(settings));
            // Sets the level in code between loading and starting; the run must still succeed.
            engine.setLogLevel("INFO", true);
            engine.startTransfer();
            assertEquals(TransferListener.CompletionStatus.SUCCESSFUL, engine.waitForTransfer());
            // Removes the log file this run reports so it does not outlive the test.
            Files.deleteIfExists(Path.of(engine.getLocalLogfile()));

            // The logging value is a handler property with a bare file name, and run.log is
            // expected in the run directory.
            EngineRun run = EngineRun.engine(dir, settings + "\nlogging=java.util.logging.FileHandler.pattern=run.log");
            assertEquals(0, run.exit, run.toString());
            assertTrue(Files.exists(dir.resolve("run.log")), run.toString());
        } finally {
            agent.close();
        }
    }
}
