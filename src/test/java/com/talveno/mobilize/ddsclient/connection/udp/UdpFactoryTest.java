/*
 * Sends 200,000 random bytes through a Udp made by UdpFactory to a loopback UdpResponder that
 * echoes them. It reads them back in 8 KB chunks until the count matches and compares the two
 * arrays. After close, it scans the live threads for one named "UDP Processing" to check that the
 * session thread has ended.
 */
package com.talveno.mobilize.ddsclient.connection.udp;

import com.talveno.mobilize.ddsclient.connection.Udp;
import com.talveno.stubs.UdpResponder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(60)
class UdpFactoryTest {

    /** The Port's bytes reach the responder (which echoes them) and come back; closing ends the session. */
    @Test
    void bytesGoThereAndBack() throws Exception {
        byte[] sent = new byte[200000];
        // Seed 7 gives the same payload on every run, so a failure can be reproduced.
        new Random(7).nextBytes(sent);
        try (UdpResponder echo = UdpResponder.echo(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            Udp udp = UdpFactory.createUdp("127.0.0.1", echo.getPort());
            // write is expected to take the whole buffer in one call.
            assertEquals(sent.length, udp.write(ByteBuffer.wrap(sent)));
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            ByteBuffer in = ByteBuffer.allocate(8192);
            while (back.size() < sent.length) {
                // clear resets the position, so each read fills the buffer from index 0, which
                // matches copying from offset 0 of its array.
                in.clear();
                int n = udp.read(in);
                // A read of 0 also fails here, not only the end of the stream.
                assertTrue(n > 0, "end of stream after " + back.size());
                back.write(in.array(), 0, n);
            }
            udp.close();
            assertArrayEquals(sent, back.toByteArray());
        }
        // The thread check runs after the responder has been closed as well.
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertFalse(t.isAlive() && t.getName().equals("UDP Processing"), "session thread left running");
    }
}
