package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.udp.exceptions.TimedOutException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.util.concurrent.locks.ReentrantLock;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(30)
class UdpSessionTest {

    /**
     * What the mxwan fallback rests on: a closed port fails the connect at once with its own
     * error, and the session is left idle with its lock free.
     */
    @Test
    void connectToAClosedPortFailsFastAndLeavesTheSessionIdle() throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        UdpSession session = UdpSession.initialize(2, ".test", null);
        long start = System.currentTimeMillis();
        assertThrows(PortUnreachableException.class,
                () -> session.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 10000000));
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertEquals(UdpSession.State.IDLE, session.state);
        assertFalse(((ReentrantLock) session.lock).isHeldByCurrentThread());
        session.terminate();
    }

    /** When the packets vanish instead, connect times out and the caller's disconnect and terminate clean up. */
    @Test
    void connectTimesOutWhenNothingAnswersAndDisconnectCleansUp() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            UdpSession session = UdpSession.initialize(2, ".test", null);
            assertThrows(TimedOutException.class,
                    () -> session.connect(new InetSocketAddress(silent.getLocalAddress(), silent.getLocalPort()), 500000));
            session.disconnect(1000);
            assertEquals(UdpSession.State.IDLE, session.state);
            assertNull(session.udpThread);
            session.terminate();
        }
    }
}
