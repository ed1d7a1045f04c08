package com.talveno.jsf.services.protocoltunnel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(20)
class AcceptedConnectionTest {

    @Test
    void readsLinesSplitAcrossSegmentsAndUnsignedBytesUpToEndOfStream() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), server.socket().getLocalPort())) {
                AcceptedConnection connection = new AcceptedConnection(server.accept());
                try {
                    OutputStream out = peer.getOutputStream();
                    out.write("GET / HTTP/1.1\r\nCookie: p=ab".getBytes());
                    out.flush();
                    assertEquals("GET / HTTP/1.1", connection.readLine());
                    Thread.sleep(200);
                    out.write("cd\r\n".getBytes());
                    out.write(0xFF);
                    out.flush();
                    assertEquals("Cookie: p=abcd", connection.readLine());
                    assertEquals(0xFF, connection.read());
                    peer.shutdownOutput();
                    assertEquals(-1, connection.read());
                } finally {
                    connection.close();
                }
            }
        }
    }
}
