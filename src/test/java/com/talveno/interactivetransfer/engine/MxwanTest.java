package com.talveno.interactivetransfer.engine;

import com.talveno.stubs.TransferAgent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * mxwan transfers: TransferEngine run as the README starts it, over UDP to the agent stand-in.
 */
@Timeout(120)
class MxwanTest {

    @Test
    void uploadThenDownloadOverUdp(@TempDir Path dir) throws Exception {
        Path a = TransferEngineJobsTest.file(dir.resolve("in/a.bin"), TransferEngineJobsTest.data(2000000));
        Path b = TransferEngineJobsTest.file(dir.resolve("in/b.txt"), "hello\n".getBytes());
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), false, null, null, 0);
        agent.start(0);
        try {
            String url = "url_list=mxwan://127.0.0.1:" + agent.getPort() + "/\nrestarts=0\n";
            EngineRun up = EngineRun.engine(dir, url + "mode=SEND\nstreams=2\nfiles=" + a + "\\n" + b);
            assertEquals(0, up.exit, up.toString());
            assertEquals("2", up.summary("Files Transferred"));
            assertTrue(up.err.contains("Connected using mxwan://"), up.toString());
            assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(dir.resolve("root/a.bin")));

            EngineRun down = EngineRun.engine(dir, url + "mode=RECEIVE\nstreams=3\nfiles=a.bin\\nb.txt\ndestination_dir="
                    + dir.resolve("out"));
            assertEquals(0, down.exit, down.toString());
            assertEquals("2", down.summary("Files Transferred"));
            assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(dir.resolve("out/a.bin")));
            assertArrayEquals(Files.readAllBytes(b), Files.readAllBytes(dir.resolve("out/b.txt")));
        } finally {
            agent.close();
        }
    }

    /** The time of day, in seconds, of the first log record that holds the text (a record's time is on the line before it). */
    static int logSecond(String log, String text) {
        String[] lines = log.split("\r?\n");
        for (int i = 1; i < lines.length; i++) {
            Matcher time = Pattern.compile("(\\d+):(\\d\\d):(\\d\\d)").matcher(lines[i - 1]);
            if (lines[i].contains(text) && time.find())
                return Integer.parseInt(time.group(1)) * 3600 + Integer.parseInt(time.group(2)) * 60 + Integer.parseInt(time.group(3));
        }
        throw new AssertionError("no timed record with " + text + " in " + log);
    }

    @Test
    void tcpControlChannelKeepsTheDataOnUdp(@TempDir Path dir) throws Exception {
        Path a = TransferEngineJobsTest.file(dir.resolve("in/a.bin"), TransferEngineJobsTest.data(2500000));
        Path b = TransferEngineJobsTest.file(dir.resolve("in/b.txt"), "hello\n".getBytes());
        Path c = TransferEngineJobsTest.file(dir.resolve("in/c.bin"), TransferEngineJobsTest.data(70000));
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), true, null, null, 0);
        TransferAgent tcpOnly = new TransferAgent(dir.resolve("tcp").toFile(), true, null, null, 0);
        tcpOnly.setUdp(false);
        agent.start(0);
        tcpOnly.start(0);
        try {
            String settings = "use_tcp_control_channel=true\nrestarts=0\nstreams=2\n";
            String up = settings + "mode=SEND\nfiles=" + a + "\\n" + b + "\\n" + c;
            EngineRun sent = EngineRun.engine(dir, "url_list=mxwan://127.0.0.1:" + agent.getPort() + "/\n" + up);
            assertEquals(0, sent.exit, sent.toString());
            assertEquals("3", sent.summary("Files Transferred"));
            EngineRun received = EngineRun.engine(dir, "url_list=mxwan://127.0.0.1:" + agent.getPort() + "/\n" + settings
                    + "mode=RECEIVE\nfiles=a.bin\\nb.txt\\nc.bin\ndestination_dir=" + dir.resolve("out"));
            assertEquals(0, received.exit, received.toString());
            for (Path file : new Path[] {a, b, c}) {
                assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(dir.resolve("root").resolve(file.getFileName())));
                assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(dir.resolve("out").resolve(file.getFileName())));
            }

            // Only the control connection may use TCP: with no UDP at the agent the data streams cannot open.
            EngineRun noUdp = EngineRun.engine(dir, "url_list=mxwan://127.0.0.1:" + tcpOnly.getPort() + "/\n" + up);
            assertEquals(255, noUdp.exit, noUdp.toString());
            assertFalse(Files.exists(dir.resolve("tcp/a.bin")));
        } finally {
            agent.close();
            tcpOnly.close();
        }
    }

    @Test
    void agentListFallsBackToMxtcpWhenNothingAnswersUdp(@TempDir Path dir) throws Exception {
        Path a = TransferEngineJobsTest.file(dir.resolve("in/a.bin"), TransferEngineJobsTest.data(50000));
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), true, "bob", "s3cret", 0);
        agent.setUdp(false);
        agent.start(0);
        try {
            EngineRun run = EngineRun.engine(dir, "agent_list=127.0.0.1(" + agent.getPort() + ")\nuser=bob\npassword=s3cret\n"
                    + "certificateless=true\nmode=SEND\nrestarts=0\nfiles=" + a);
            assertEquals(0, run.exit, run.toString());
            assertTrue(run.err.contains("falling back next protocol in list: [mxwan://"), run.toString());
            assertTrue(run.err.contains("Connected using mxtcp://"), run.toString());
            // the closed UDP port ends the mxwan attempt at once, not after the UDP connect time-out (in microseconds)
            int seconds = Math.floorMod(logSecond(run.err, "falling back next protocol") - logSecond(run.err, "Trying mxwan://"), 12 * 3600);
            assertTrue(seconds < ControlStream.UDP_CONNECT_TIMEOUT / 1000000, run.toString());
            assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(dir.resolve("root/a.bin")));
        } finally {
            agent.close();
        }
    }
}
