package com.talveno.interactivetransfer.engine;

import com.talveno.stubs.TestUdpServer;
import com.talveno.stubs.UdpResponder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The TestUdp tool run as the README starts it, against the test-server stand-in; its console
 * commands go to its standard input.
 */
@Timeout(120)
class TestUdpTest {
    TestUdpServer server;
    Thread serving;

    @BeforeEach
    void startServer() throws Exception {
        server = new TestUdpServer(0);
        serving = new Thread(server::serve, "test server");
        serving.setDaemon(true);
        serving.start();
    }

    @AfterEach
    void stopServer() throws Exception {
        server.close();
        serving.join(5000);
    }

    /** Runs TestUdp, types each command once the output holds its cue, then quits once the test is over. */
    String run(String[] commands, String... args) throws Exception {
        File out = File.createTempFile("testudp", ".txt");
        Process p = start(out, server.getPort(), args);
        try (OutputStream console = p.getOutputStream()) {
            for (int i = 0; i < commands.length; i += 2) {
                waitFor(out, commands[i]);
                console.write((commands[i + 1] + "\n").getBytes());
                console.flush();
            }
            waitFor(out, " completed ");
            console.write("quit\n".getBytes());
        }
        assertTrue(p.waitFor(30, TimeUnit.SECONDS), "TestUdp did not end");
        return Files.readString(out.toPath());
    }

    static Process start(File out, int port, String... args) throws Exception {
        out.deleteOnExit();
        String[] command = new String[args.length + 8];
        String[] head = {System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                TestUdp.class.getName(), "-server", "127.0.0.1", "-port", Integer.toString(port)};
        System.arraycopy(head, 0, command, 0, head.length);
        System.arraycopy(args, 0, command, head.length, args.length);
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
    }

    static void waitFor(File out, String cue) throws Exception {
        while (!Files.readString(out.toPath()).contains(cue))
            Thread.sleep(50);
    }

    static long number(String output, String label) {
        Matcher m = Pattern.compile(Pattern.quote(label) + "\\s*(\\d+)").matcher(output);
        assertTrue(m.find(), "no '" + label + "' in " + output);
        return Long.parseLong(m.group(1));
    }

    @Test
    void threeConnectionsSendExactlyWhatWasAsked() throws Exception {
        // 100000 bytes: three 32 KiB chunks of 33 packets (1016 data bytes each) and 1696 bytes in 2
        String output = run(new String[0], "-connections", "3", "100000");
        assertTrue(output.contains("completed successfully"), output);
        for (int cid = 0; cid < 3; cid++) {
            assertEquals(101, number(output, "Connection " + cid + " total data packets sent:"), output);
            assertEquals(100000L, server.lastTotals.get(cid), server.lastTotals.toString());
        }
        assertEquals(3, server.lastTotals.size());
        assertEquals(101L * 3 + 2 * 3, number(output, "Total packets sent:"), output);
    }

    @Test
    void stateAndSimulatedLossStillComplete() throws Exception {
        String output = run(new String[] {"connected at", "state", "cpkts resent", "drop 20"},
                "-connections", "1", "-maxbw", "2000000", "3000000");
        assertTrue(output.contains("completed successfully"), output);
        assertTrue(output.contains("The session state CONNECTED"), output);
        assertTrue(number(output, "data pkts sent:") > 0, output);
        assertTrue(number(output, "Total packets resent:") >= 20, output);
        Map<Integer, Long> totals = server.lastTotals;
        assertEquals(Map.of(0, 3000000L), totals);
    }

    /**
     * Against a control server of the test's own (UDP on its port number only with udp): answers
     * the start line with accept (none if null), types command once cue shows and waits for the
     * console to take the next command, closes the control socket, and expects quit to end the run.
     */
    static String closedEarly(String accept, boolean udp, String cue, String command, String... args) throws Exception {
        File out = File.createTempFile("testudp", ".txt");
        InetAddress lo = InetAddress.getLoopbackAddress();
        try (ServerSocket control = new ServerSocket(0, 1, lo);
             UdpResponder responder = udp ? new UdpResponder(new InetSocketAddress(lo, control.getLocalPort()), conn -> { }) : null) {
            Process p = start(out, control.getLocalPort(), args);
            try (Socket s = control.accept(); OutputStream console = p.getOutputStream()) {
                new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                if (accept != null)
                    s.getOutputStream().write((accept + "\n").getBytes());
                waitFor(out, cue);
                console.write((command + "\ntrace /nonexistent/logging.properties\n").getBytes());
                console.flush();
                waitFor(out, "Unable to read logging configuration");
                s.close();
                console.write("quit\n".getBytes());
                console.flush();
                assertTrue(p.waitFor(60, TimeUnit.SECONDS), "TestUdp did not end: " + Files.readString(out.toPath()));
            } finally {
                p.destroyForcibly();
            }
        }
        return Files.readString(out.toPath());
    }

    @Test
    void controlSocketClosedEarlyEndsTheRun() throws Exception {
        // Closed before any accept_test, after a drop typed while the test has no session yet
        closedEarly(null, false, "Attempting", "drop");
        // The session could not connect (nothing on UDP): state shows it, then the close ends it
        String output = closedEarly("accept_test tstid=7 lstn_cid=0", false, "initialization fails", "state");
        assertTrue(output.contains("The session state IDLE"), output);
        assertTrue(output.contains("Test 7-1 completed with errors"), output);
        // Closed while a connection is still sending (far more than it can send in the test's time)
        output = closedEarly("accept_test tstid=8 lstn_cid=0", true, "connected at", "notrace",
                "-maxbw", "1000000", "1000000000");
        assertTrue(output.contains("Test 8-1 completed with errors"), output);
    }
}
