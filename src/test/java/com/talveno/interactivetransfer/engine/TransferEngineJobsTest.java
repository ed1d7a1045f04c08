package com.talveno.interactivetransfer.engine;

import com.talveno.decryptionapi.DecryptionConsoleApplication;
import com.talveno.stubs.TransferAgent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The command-line jobs: TransferEngine run as the README starts it, against the agent stand-in.
 */
@Timeout(120)
class TransferEngineJobsTest {

    static byte[] data(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    static Path file(Path path, byte[] bytes) throws Exception {
        Files.createDirectories(path.getParent());
        return Files.write(path, bytes);
    }

    /** The summary's rate is the whole-run average (under one second, the byte count). */
    static long assertWholeRunRate(EngineRun run) {
        long bytes = Long.parseLong(run.summary("Bytes Transferred")), elapsed = Long.parseLong(run.summary("Elapsed Time"));
        long rate = Long.parseLong(run.summary("Transfer Rate"));
        assertEquals(elapsed < 1000 ? bytes : bytes * 1000 / elapsed, rate, run.toString());
        return rate;
    }

    @Test
    void uploadsFilesAndADirectoryOverTls(@TempDir Path dir) throws Exception {
        Path a = file(dir.resolve("in/a.bin"), data(300000));
        Path b = file(dir.resolve("in/b.txt"), "hello\n".getBytes());
        Path sub = file(dir.resolve("in/dir/sub/c.bin"), data(70000));
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), true, null, null, 0);
        agent.start(0);
        try {
            EngineRun run = EngineRun.engine(dir, "url_list=mxtcp://127.0.0.1:" + agent.getPort() + "/\nmode=SEND\nstreams=2\nrestarts=0\n"
                    + "files=" + a + "\\n" + b + "\\n" + dir.resolve("in/dir"));
            assertEquals(0, run.exit, run.toString());
            assertEquals("SUCCESSFUL", run.summary("Completion status"));
            assertEquals("3", run.summary("Files Transferred"));
            assertWholeRunRate(run);
            assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(dir.resolve("root/a.bin")));
            assertArrayEquals(Files.readAllBytes(b), Files.readAllBytes(dir.resolve("root/b.txt")));
            assertArrayEquals(Files.readAllBytes(sub), Files.readAllBytes(dir.resolve("root/dir/sub/c.bin")));
        } finally {
            agent.close();
        }
    }

    @Test
    void downloadResumesAnInterruptedFileThenSkipsWhatIsThere(@TempDir Path dir) throws Exception {
        byte[] big = data(3000000);
        file(dir.resolve("root/big.bin"), big);
        file(dir.resolve("root/docs/small.txt"), "small\n".getBytes());
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), true, null, null, 1500000);
        agent.start(0);
        try {
            String settings = "url_list=mxtcp://127.0.0.1:" + agent.getPort() + "/\nmode=RECEIVE\nrestarts=0\nstreams=3\n"
                    + "files=docs\\nbig.bin\ndestination_dir=" + dir.resolve("out");
            EngineRun cut = EngineRun.engine(dir, settings);
            assertEquals(255, cut.exit, cut.toString());
            assertTrue(Files.exists(dir.resolve("out/#chkpt_file#big.bin")), cut.toString());

            EngineRun resumed = EngineRun.engine(dir, settings);
            assertEquals(0, resumed.exit, resumed.toString());
            assertTrue(Long.parseLong(resumed.summary("Bytes Skipped")) > 0, resumed.toString());
            assertArrayEquals(big, Files.readAllBytes(dir.resolve("out/big.bin")));
            assertEquals("small\n", Files.readString(dir.resolve("out/docs/small.txt")));
            assertFalse(Files.exists(dir.resolve("out/#work_file#big.bin")));

            EngineRun again = EngineRun.engine(dir, settings);
            assertEquals(0, again.exit, again.toString());
            assertEquals("2", again.summary("Files Skipped"));
            assertEquals("0", again.summary("Bytes Transferred"));
        } finally {
            agent.close();
        }
    }

    @Test
    void strongTlsWithAgentListChecksThePassword(@TempDir Path dir) throws Exception {
        Path a = file(dir.resolve("in/a.bin"), data(50000));
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), true, "bob", "s3cret", 0);
        agent.start(0);
        try {
            String settings = "agent_list=127.0.0.1(" + agent.getPort() + ")\ntransport=TCP\nencrypt=STRONG\nuser=bob\n"
                    + "mode=SEND\nrestarts=0\nfiles=" + a + "\nca_certificate=" + agent.getCertificatePem().replace("\n", "\\n")
                    + "\npassword=";
            EngineRun good = EngineRun.engine(dir, settings + "s3cret");
            assertEquals(0, good.exit, good.toString());
            assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(dir.resolve("root/a.bin")));

            EngineRun wrong = EngineRun.engine(dir, settings + "wrong");
            assertEquals(255, wrong.exit, wrong.toString());
            assertEquals("FAILURE", wrong.summary("Completion status"));
            assertTrue(wrong.err.contains("Authentication failed for user bob"), wrong.toString());
        } finally {
            agent.close();
        }
    }

    @Test
    void plainUploadPrintsIntervalRowsAndKeepsToTheThrottle(@TempDir Path dir) throws Exception {
        Path a = file(dir.resolve("in/a.bin"), data(400000));
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), false, null, null, 0);
        agent.start(0);
        try {
            long start = System.currentTimeMillis();
            EngineRun run = EngineRun.engine(dir, "url_list=plain://127.0.0.1:" + agent.getPort() + "/\nmode=SEND\nrestarts=0\n"
                    + "bandwidth_throttle=200000\nfiles=" + a, "-int", "200");
            long took = System.currentTimeMillis() - start;
            assertEquals(0, run.exit, run.toString());
            assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(dir.resolve("root/a.bin")));
            assertTrue(run.out.startsWith("Bits/s Throughput,Interval Start,"), run.out);
            assertTrue(run.out.contains(",1600000,0,0,0,0,0,0,0"), run.out);
            String[] rows = run.out.substring(0, run.out.indexOf("Completion status")).trim().split("\n");
            assertEquals(assertWholeRunRate(run) * 8, Long.parseLong(rows[rows.length - 1].split(",")[0]), run.out);
            assertTrue(took >= 1500, "took " + took + " ms");
        } finally {
            agent.close();
        }
    }

    @Test
    void encryptedUploadIsRestoredByTheDecryptionTool(@TempDir Path dir) throws Exception {
        Path secret = file(dir.resolve("in/secret.bin"), data(200000));
        Path open = file(dir.resolve("in/open.txt"), "not encrypted\n".getBytes());
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), true, null, null, 0);
        agent.start(0);
        try {
            TransferEngine engine = new TransferEngine();
            engine.loadSettings(EngineRun.settings("url_list=mxtcp://127.0.0.1:" + agent.getPort() + "/\nmode=SEND\nrestarts=0\n"
                    + "files=" + secret + "\\n" + open));
            engine.setFileEncryptionEnabled(true);
            engine.setFileEncryptionPassword("pass phrase");
            engine.setFilesToExcludeFromEncryption(new String[] {open.toString()});
            engine.startTransfer();
            assertEquals(TransferListener.CompletionStatus.SUCCESSFUL, engine.waitForTransfer());

            File stored = dir.resolve("root/secret.bin").toFile();
            assertFalse(java.util.Arrays.equals(Files.readAllBytes(secret), Files.readAllBytes(stored.toPath())));
            assertEquals("not encrypted\n", Files.readString(dir.resolve("root/open.txt")));
            EngineRun decrypt = EngineRun.main(dir, DecryptionConsoleApplication.class.getName(), stored.getPath(), "pass phrase");
            assertEquals(0, decrypt.exit, decrypt.toString());
            assertArrayEquals(Files.readAllBytes(secret), Files.readAllBytes(stored.toPath()));
        } finally {
            agent.close();
        }
    }

    @Test
    void noAgentListeningFailsWithTheConnectError(@TempDir Path dir) throws Exception {
        Path a = file(dir.resolve("a.bin"), data(10));
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        EngineRun run = EngineRun.engine(dir, "url_list=mxtcp://127.0.0.1:" + port + "/\nmode=SEND\nrestarts=0\nfiles=" + a);
        assertEquals(255, run.exit, run.toString());
        assertEquals("FAILURE", run.summary("Completion status"));
        assertTrue(run.err.contains("Cannot connect to any remote system") && run.err.contains("Connection refused"), run.err);
    }
}
