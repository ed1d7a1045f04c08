/*
 * Checks the buffered reading of AcceptedConnection over a real loopback socket. Each test binds a
 * ServerSocketChannel to port 0, connects a plain Socket as the peer and wraps the accepted
 * channel. The peer then writes and the wrapper is read. The cases are lines split across writes,
 * bytes read as unsigned values, end of stream, overlong lines, mark and reset, and reads after
 * close. The last test reads HTTP requests through HttpServerProtocolHandler with the same
 * wrapper.
 */
package com.talveno.jsf.services.protocoltunnel;

import com.talveno.jsf.services.protocoltunnel.handlers.HttpServerProtocolHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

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
                    // The first write ends in the middle of the cookie line, so only the request
                    // line is complete.
                    out.write("GET / HTTP/1.1\r\nCookie: p=ab".getBytes());
                    out.flush();
                    // The line comes back without its CRLF.
                    assertEquals("GET / HTTP/1.1", connection.readLine());
                    // The pause lets the rest of the cookie line arrive as a separate segment that
                    // must join the buffered "p=ab".
                    Thread.sleep(200);
                    out.write("cd\r\n".getBytes());
                    out.write(0xFF);
                    out.flush();
                    assertEquals("Cookie: p=abcd", connection.readLine());
                    // The byte 0xFF reads back as 255, not -1.
                    assertEquals(0xFF, connection.read());
                    peer.shutdownOutput();
                    assertEquals(-1, connection.read());
                } finally {
                    connection.close();
                }
            }
        }
    }

    @Test
    void keepsWhatIsBufferedWhenALineIsTooLongOrTheStreamEndsShortAndResetReplaysOnlyWhatWasRead() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), server.socket().getLocalPort())) {
                AcceptedConnection connection = new AcceptedConnection(server.accept());
                try {
                    OutputStream out = peer.getOutputStream();
                    byte[] fullBlock = new byte[4096];
                    Arrays.fill(fullBlock, (byte) 'b');
                    fullBlock[4095] = '\n';
                    out.write(fullBlock);
                    // A 4096-byte block ending in '\n' gives a 4095-character line.
                    assertEquals(4095, connection.readLine().length());
                    byte[] longLine = new byte[5000];
                    Arrays.fill(longLine, (byte) 'a');
                    longLine[0] = 'x';
                    out.write(longLine);
                    out.flush();
                    // 5000 bytes with no newline are too long for a line, so readLine returns null
                    // but keeps every byte: 'x' then the other 4999 are read back.
                    assertNull(connection.readLine());
                    assertEquals('x', connection.read());
                    assertEquals(4999, connection.read(new byte[4999]));

                    out.write("abc".getBytes());
                    out.flush();
                    // peek(3) buffers the three bytes; mark and reset on the input stream then
                    // replay 'a' with all three still available.
                    connection.peek(3);
                    InputStream in = connection.getInputStream();
                    in.mark(100);
                    assertEquals('a', in.read());
                    in.reset();
                    assertEquals(3, in.available());
                    assertEquals('a', in.read());
                    assertEquals('b', in.read());
                    assertEquals('c', in.read());

                    out.write("de".getBytes());
                    peer.shutdownOutput();
                    assertEquals(-1, connection.read(new byte[5], 0, 5));
                    assertEquals('d', connection.peek());
                    // a closed connection ends the wait as the stream's end does, keeping what is buffered
                    connection.close();
                    assertEquals(-1, connection.read(new byte[5], 0, 5));
                    // After close, the two buffered bytes are still readable, and only then does
                    // peek report -1.
                    assertEquals(2, connection.available());
                    assertEquals('d', connection.read());
                    assertEquals('e', connection.read());
                    assertEquals(-1, connection.peek());
                } finally {
                    connection.close();
                }
            }
        }
    }

    @Test
    void serverHandlerReadsOnlyTheCookieBytesThereAreAndEndsAtTheirEnd() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), server.socket().getLocalPort())) {
                HttpServerProtocolHandler handler = new HttpServerProtocolHandler();
                handler.setAcceptedConnection(new AcceptedConnection(server.accept()));
                try {
                    OutputStream out = peer.getOutputStream();
                    // Two requests, each carrying a 3-byte value encoded as URL-safe Base64 in the
                    // cookie.
                    for (String cookie : new String[] {"abc", "xyz"})
                        out.write(("GET /talveno/tunnel/v2/http?unique=1 HTTP/1.1\r\nCookie: p="
                                + Base64.getUrlEncoder().encodeToString(cookie.getBytes()) + "\r\n\r\n").getBytes());
                    out.flush();
                    assertTrue(handler.acceptRequestHeader());
                    // Asking for 5 bytes yields only the 3 that the first cookie holds.
                    assertEquals(3, handler.readSlice(5).remaining());
                    // The second cookie is left unread: the next request line is read from it.
                    assertTrue(handler.acceptRequestHeader());
                    // No third request is ever sent, so the call must return false within 10 s
                    // rather than wait on the open socket.
                    assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), handler::acceptRequestHeader));
                } finally {
                    handler.close();
                }
            }
        }
    }
}
