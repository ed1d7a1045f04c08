package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.udp.exceptions.TimedOutException;
import com.talveno.interactivetransfer.engine.udp.packets.DatagramBuffer;
import com.talveno.interactivetransfer.engine.udp.packets.TransportConnect;
import com.talveno.interactivetransfer.engine.udp.packets.TransportType;
import com.talveno.stubs.UdpResponder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(30)
class UdpSessionTest {

    /**
     * What the mxwan fallback rests on: a closed port fails the connect at once with its own
     * error, and the session is left idle with its lock free, ready to connect again.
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
        try (UdpResponder responder = new UdpResponder(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), conn -> { })) {
            session.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), responder.getPort()), 10000000);
            session.disconnect(5000);
            assertEquals(UdpSession.State.IDLE, session.state);
        }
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

    /**
     * Packets that a send or a connection leaves behind go back to the pool and out of the
     * session's send count: a send woken up with its message half queued, then a connection
     * destroyed with packets still queued. A second message of the same size still finds its
     * buffers, and the session still shuts down.
     */
    @Test
    void wokenSendAndDestroyedConnectionGiveBackTheirPackets() throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        UdpSession session = UdpSession.initialize(2, ".test", null);
        try (UdpResponder responder = new UdpResponder(new InetSocketAddress(lo, 0), conn -> { })) {
            session.connect(new InetSocketAddress(lo, responder.getPort()), 10000000);
            UdpConnection con = session.create((byte) 0);
            con.connect((byte) 0);
            // four fifths of the session's buffers: once the first send leaks, the second cannot have them
            byte[] message = new byte[session.buffers.getCount() * 4 / 5 * (session.getCurrentPayloadSize() - 8)];
            AtomicReference<Throwable> failure = new AtomicReference<>();
            Thread sender = new Thread(() -> {
                try {
                    con.send(ByteBuffer.wrap(message));
                } catch (Throwable t) {
                    failure.set(t);
                }
            });
            synchronized (responder) { // the responder acknowledges nothing meanwhile
                sender.start();
                long deadline = System.currentTimeMillis() + 20000;
                while (!(sender.getState() == Thread.State.WAITING && !session.udpSelectWaitList.isEmpty())
                        && System.currentTimeMillis() < deadline)
                    Thread.sleep(10);
                con.wakeup();
                sender.join(20000);
                assertInstanceOf(InterruptedException.class, failure.get());
                con.destroy(); // sends its shutdown
                con.destroy(); // and drops what is still queued
            }
            UdpConnection next = session.create((byte) 1);
            next.connect((byte) 1);
            assertEquals(message.length, next.send(ByteBuffer.wrap(message)));
            session.disconnect(10000);
            assertEquals(UdpSession.State.IDLE, session.state);
        } finally {
            session.terminate();
        }
    }

    @Test
    void connectPacketHostNamesLoseTheirPadding() throws Exception {
        DatagramBuffer pkt = new DatagramBuffer(UdpSession.initialize(1, ".test", null), TransportType.CONNECT);
        TransportConnect.src(pkt, new InetSocketAddress("localhost", 4000));
        TransportConnect.tgt(pkt, new InetSocketAddress("localhost", 4001));
        assertEquals(new InetSocketAddress("localhost", 4000), TransportConnect.src(pkt));
        assertEquals(new InetSocketAddress("localhost", 4001), TransportConnect.tgt(pkt));
    }
}
