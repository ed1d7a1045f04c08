/*
 * Checks the HTTP tunnel client end to end and one packet-reading edge case. An echo target
 * listens on a free loopback port, and a tunnel server is started that forwards to it. A
 * ProtocolConnectionBaseImpl client, set up with peer host, peer port and client mode before
 * setupClient, sends a short message and a long one through the tunnel and reads each back.
 * terminate runs in a finally so a failed assertion still closes the client. The second case gives
 * Tunnel_V2 only an eight-byte header to see what a packet cut short reports.
 */
package com.talveno.jsf.services.protocoltunnel.versions;

import com.talveno.jsf.services.protocoltunnel.ProtocolConnection;
import com.talveno.stubs.HttpTunnelServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(60)
class ProtocolConnectionBaseImplTest {
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    @Test
    void tunnelsGetAndPostThroughTheServerToTheTargetAndEndsWhenTheTargetCloses() throws Exception {
        byte[] small = "hello".getBytes();
        // At 2000 bytes this message is larger than the 512-byte buffer in roundTrip, so it must
        // come back over several decodeProtocolStream calls. Filling with i*7 makes bytes that
        // arrive out of order fail the array comparison.
        byte[] large = new byte[2000];
        for (int i = 0; i < large.length; i++)
            large[i] = (byte) (i * 7);
        // The target is bound before the tunnel server starts so its port can be passed on, and a
        // backlog of 50 lets the connection queue before accept runs.
        ServerSocket target = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The target echoes both messages, then closes.
        Thread echo = new Thread(() -> {
            // Holding the server socket in the try-with-resources closes it after the single
            // accept, so the target serves one connection only.
            try (ServerSocket listening = target; Socket s = listening.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] b = new byte[4096];
                int total = 0, n;
                // The loop stops after 5 + 2000 = 2005 echoed bytes, or when read returns 0 or -1.
                // The socket then closes, and that close produces the -1 checked at the end of the
                // test.
                while (total < small.length + large.length && (n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                    total += n;
                }
            } catch (IOException ignore) {
            }
        });
        // The thread is a daemon, so an echo thread stuck in accept or read cannot keep the JVM
        // alive.
        echo.setDaemon(true);
        echo.start();

        ProtocolConnection client = client(startTunnelServer(target.getLocalPort()));
        try {
            assertTrue(client.setupClient());
            assertArrayEquals(small, roundTrip(client, small));   // GET, packets in the cookie
            assertArrayEquals(large, roundTrip(client, large));   // POST
            assertEquals(-1, client.decodeProtocolStream(new byte[16]));
        } finally {
            client.terminate();
        }
    }

    @Test
    void aPacketCutShortAfterItsHeaderReadsAsNoBytes() throws IOException {
        Tunnel_V2 tunnel = new Tunnel_V2(LOOPBACK, 1);
        byte[] header = {2, 0, 0, 0, 1, 0, 0, 5};   // DATA, seq 1, 5 bytes that never come
        TunnelPacket packet = tunnel.readTunnelPacket(new ByteArrayInputStream(header), 2);
        assertEquals(5, packet.getSize());
        // Only the 8 header bytes could be read, so the download count covers bytes actually
        // consumed and not the 5-byte payload the header declares.
        assertEquals(8, tunnel.getBytesDownloaded());
    }

    /** Set up as the engine's HttpTunnel sets up its client. */
    private static ProtocolConnection client(int port) throws IOException {
        ProtocolConnection client = new ProtocolConnectionBaseImpl("http");
        client.setPeerHost(LOOPBACK);
        client.setPeerPort(port);
        client.setClient(true);
        return client;
    }

    private static byte[] roundTrip(ProtocolConnection client, byte[] message) throws IOException {
        client.encodeProtocolStream(message, message.length);
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        // This loops until at least message.length bytes have arrived. A result of 0 just loops
        // again, and a negative result fails with the count received so far.
        while (back.size() < message.length) {
            int n = client.decodeProtocolStream(buffer);
            assertTrue(n >= 0, "stream ended after " + back.size() + " bytes");
            back.write(buffer, 0, n);
        }
        return back.toByteArray();
    }

    /** Runs the stand-in tunnel server on a daemon thread and waits until it listens. */
    private static int startTunnelServer(int targetPort) throws Exception {
        int port;
        // Port 0 is bound and released here only to learn a free port number, which becomes the
        // server's listening port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Thread server = new Thread(() -> {
            try {
                // The server's arguments are its listening port, the target host and the target
                // port, all passed as strings.
                HttpTunnelServer.main(new String[] {"" + port, LOOPBACK, "" + targetPort});
            } catch (IOException ignore) {
            }
        });
        server.setDaemon(true);
        server.start();
        // With a 50 ms sleep after each failure and a throw once tries passes 100, there are 102
        // connect attempts, about five seconds, before the last failure is rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket(LOOPBACK, port)) {
                // A successful connect shows the server is listening, and the probe socket is
                // closed at once.
                return port;
            } catch (IOException notYet) {
                if (tries > 100)
                    throw notYet;
                Thread.sleep(50);
            }
        }
    }
}
