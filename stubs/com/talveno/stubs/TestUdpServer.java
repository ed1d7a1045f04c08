/*
 * Stand-in for the test server that TestUdp (engine.TestUdp) talks to; the tree holds only the
 * client. TCP and UDP on the same port number of 127.0.0.1 (default 4000): a test starts with
 * the control line "start_test tstid=<n> cncts=<k>", answered "accept_test tstid=<id> lstn_cid=0";
 * the client's UDP session then reaches the UdpResponder stand-in, which counts the bytes that
 * arrive on each connection. When that session shuts down (or the client closes the control
 * socket) the totals are printed and the control socket is closed, which ends the client's test.
 *
 *   TestUdpServer [-port N]
 */
package com.talveno.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

public class TestUdpServer implements UdpResponder.Handler, AutoCloseable {

    private final ServerSocket control;
    private final UdpResponder responder;
    private int testCount;
    private volatile Test current;

    /** Bytes received per connection id in the last finished test. */
    public volatile Map<Integer, Long> lastTotals = Map.of();

    private final class Test {
        final int id;
        final Map<Integer, UdpResponder.Conn> conns = new TreeMap<>();
        final CountDownLatch done = new CountDownLatch(1);

        Test(int id) {
            this.id = id;
        }
    }

    public TestUdpServer(int port) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        control = new ServerSocket(port, 50, lo);
        responder = new UdpResponder(new InetSocketAddress(lo, control.getLocalPort()), this);
    }

    public int getPort() {
        return control.getLocalPort();
    }

    @Override
    public void accepted(UdpResponder.Conn conn) {
        Test t = current;
        if (t == null) {
            conn.close();
            return;
        }
        synchronized (t) {
            t.conns.put(conn.remoteCid, conn);
        }
        // Count what arrives, then shut our side when the client has shut its own
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[65536];
            try {
                InputStream in = conn.getInputStream();
                while (in.read(buf, 0, buf.length) >= 0) {
                    // counted by the connection
                }
            } catch (IOException e) {
                // the session ended
            }
            conn.close();
        }, "TestUdpServer cid " + conn.remoteCid);
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void ended(SocketAddress client, boolean orderly) {
        Test t = current;
        if (t != null)
            t.done.countDown();
    }

    /** Serves tests one after another until the control socket is closed. */
    public void serve() {
        while (!control.isClosed()) {
            try (Socket s = control.accept()) {
                runTest(s);
            } catch (IOException e) {
                if (!control.isClosed())
                    System.err.println("Test server: " + e.getMessage());
            }
        }
    }

    private void runTest(Socket s) throws IOException {
        BufferedReader rdr = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        String line = rdr.readLine();
        if (line == null || !line.startsWith("start_test ")) {
            System.err.println("Test server: unexpected control line " + line);
            return;
        }
        String cncts = "?";
        for (String w : line.split(" "))
            if (w.startsWith("cncts="))
                cncts = w.substring(6);
        Test t = new Test(++testCount);
        current = t;
        System.out.println("Test " + t.id + " (" + line + ") accepted, expecting " + cncts + " connections");
        OutputStream out = s.getOutputStream();
        out.write(("accept_test tstid=" + t.id + " lstn_cid=0\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();

        // The client sends nothing more on the control socket: end of stream means it gave up
        Thread watch = new Thread(() -> {
            try {
                while (rdr.readLine() != null) {
                    // ignored
                }
            } catch (IOException e) {
                // closed
            }
            t.done.countDown();
        }, "TestUdpServer control");
        watch.setDaemon(true);
        watch.start();

        try {
            t.done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        current = null;
        Map<Integer, Long> totals = new TreeMap<>();
        long sum = 0;
        synchronized (t) {
            for (UdpResponder.Conn c : t.conns.values()) {
                long n = c.received();
                totals.put(c.remoteCid, n);
                sum += n;
                System.out.println("Test " + t.id + " connection " + c.remoteCid + " received " + n + " bytes");
            }
        }
        lastTotals = totals;
        System.out.println("Test " + t.id + " ended: " + totals.size() + " connections, " + sum + " bytes");
    }

    @Override
    public void close() throws IOException {
        control.close();
        Test t = current;
        if (t != null)
            t.done.countDown();
        responder.close();
    }

    public static void main(String[] args) throws IOException {
        int port = 4000;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port") && i + 1 < args.length)
                port = Integer.parseInt(args[++i]);
            else {
                System.err.println("Usage: TestUdpServer [-port N]");
                System.exit(1);
            }
        }
        TestUdpServer server = new TestUdpServer(port);
        System.out.println("TestUdp test server on 127.0.0.1 port " + server.getPort() + " (TCP control and UDP)");
        server.serve();
    }
}
