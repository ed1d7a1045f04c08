package com.talveno.interactivetransfer.engine;

import com.talveno.stubs.HttpTunnelServer;
import com.talveno.stubs.TransferAgent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * http:// transfers: TransferEngine through the HTTP tunnel stand-in to the agent stand-in.
 */
@Timeout(120)
class HttpTransferTest {

    /** Starts the tunnel stand-in in a child JVM, relaying to the agent's port; returns its process. */
    static Process tunnel(int port, int agentPort) throws Exception {
        // The child's combined output is discarded, so a full pipe can never block it.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                HttpTunnelServer.class.getName(), Integer.toString(port), "127.0.0.1", Integer.toString(agentPort))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect up to 100 times at 100 ms intervals, so about ten seconds, returning
        // once the tunnel accepts.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return process;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        // The child is killed before failing, so it does not outlive the test.
        process.destroyForcibly();
        throw new AssertionError("tunnel stand-in did not start");
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed on return so the tunnel
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void uploadAndDownloadThroughTheTunnel(@TempDir Path dir) throws Exception {
        byte[] data = TransferEngineJobsTest.data(200000);
        Path a = TransferEngineJobsTest.file(dir.resolve("in/a.bin"), data);
        TransferAgent agent = new TransferAgent(dir.resolve("root").toFile(), false, null, null, 0);
        agent.start(0);
        int port = freePort();
        Process tunnel = tunnel(port, agent.getPort());
        try {
            // Both runs share this URL and restarts=0.
            String url = "url_list=http://127.0.0.1:" + port + "/\nrestarts=0\n";
            EngineRun up = EngineRun.engine(dir, url + "mode=SEND\nfiles=" + a);
            assertEquals(0, up.exit, up.toString());
            assertArrayEquals(data, Files.readAllBytes(dir.resolve("root/a.bin")));

            // Fetches a.bin back from the agent's root into out, checking the round trip.
            EngineRun down = EngineRun.engine(dir, url + "mode=RECEIVE\nfiles=a.bin\ndestination_dir=" + dir.resolve("out"));
            assertEquals(0, down.exit, down.toString());
            assertArrayEquals(data, Files.readAllBytes(dir.resolve("out/a.bin")));
        } finally {
            tunnel.destroyForcibly().waitFor();
            agent.close();
        }
    }

    @Test
    void agentDownRefusesTheTunnel(@TempDir Path dir) throws Exception {
        int port = freePort();
        // A second free port with nothing listening stands in for the agent, so the tunnel's
        // connection to it fails.
        Process tunnel = tunnel(port, freePort());
        try {
            EngineRun run = EngineRun.engine(dir, "url_list=http://127.0.0.1:" + port + "/\nrestarts=0\nmode=SEND\nfiles="
                    + TransferEngineJobsTest.file(dir.resolve("a.txt"), "a".getBytes()));
            assertEquals(255, run.exit, run.toString());
            assertTrue(run.err.contains("HTTP tunnel to") && run.err.contains("was refused"), run.toString());
        } finally {
            tunnel.destroyForcibly().waitFor();
        }
    }
}
