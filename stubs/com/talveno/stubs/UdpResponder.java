/*
 * Stand-in for the agent's end of the program's reliable UDP transport (the "WAN accelerator"
 * responder that mxwan transfers, TestUdp and UdpFactory connect to). The tree holds only the
 * client end (UdpSession/UdpConnection); this answers it, written from UdpSession's own packet
 * handling: the CONNECT handshake and ACK2, cumulative ACKs every 10 ms while data flows (3 s when
 * idle) with the measured receive rate, NAKs for gaps, in-order delivery of the connection
 * packets, and its own connection packets sent within the client's window, resent on NAK or
 * time-out. Each connection the client opens (cpkt CONNECT) is handed to the Handler as a Conn,
 * a pair of byte streams; close() sends the connection SHUTDOWN.
 *
 * All integers are big-endian. One thread serves every client session on the bound port.
 *
 *   UdpResponder [-port N]      answers on 127.0.0.1 (default 4001) and echoes every connection
 */
package com.talveno.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UdpResponder implements Closeable {

    /** Told of each connection the client opens and of each session's end. Runs on the responder thread: do not block. */
    public interface Handler {
        void accepted(Conn conn);

        default void ended(SocketAddress client, boolean orderly) {
        }
    }

    static final int T_CONNECT = 0x80, T_ACK = 0x81, T_NAK = 0x82, T_ACK2 = 0x83, T_KEEPALIVE = 0x84,
            T_SHUTDOWN = 0x85, T_RESET = 0x86;
    static final int C_CONNECT = 0, C_DATA = 1, C_SHUTDOWN = 2, C_RESET = 3;
    static final int SEQ_MOD = 1 << 30, HALF = SEQ_MOD / 2;
    static final int MAX_PAYLOAD = 1430, WINDOW = 128, MAX_EARLY = 8192, MAX_NAK_ENTRIES = 100;
    static final long ACK_INTERVAL = 10_000, IDLE_ACK_INTERVAL = 3_000_000; // microseconds

    private final DatagramChannel channel;
    private final Selector selector;
    private final Handler handler;
    private final Map<SocketAddress, Session> sessions = new HashMap<>();
    private final List<Runnable> callbacks = new ArrayList<>();
    private final Thread thread;
    private volatile boolean closed;

    public UdpResponder(InetSocketAddress bind, Handler handler) throws IOException {
        this.handler = handler;
        channel = DatagramChannel.open();
        channel.setOption(StandardSocketOptions.SO_RCVBUF, 4 << 20);
        channel.setOption(StandardSocketOptions.SO_SNDBUF, 4 << 20);
        channel.bind(bind);
        channel.configureBlocking(false);
        selector = Selector.open();
        channel.register(selector, SelectionKey.OP_READ);
        thread = new Thread(this::run, "UDP responder " + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return channel.socket().getLocalPort();
    }

    /** A responder that sends every connection's bytes back, and shuts it down when the client does. */
    public static UdpResponder echo(InetSocketAddress bind) throws IOException {
        return new UdpResponder(bind, conn -> {
            Thread t = new Thread(() -> {
                byte[] buf = new byte[65536];
                try {
                    int n;
                    while ((n = conn.read(buf, 0, buf.length)) >= 0)
                        conn.write(buf, 0, n);
                } catch (IOException e) {
                    // the session ended
                }
                conn.close();
            }, "UDP echo cid " + conn.remoteCid);
            t.setDaemon(true);
            t.start();
        });
    }

    public static void main(String[] args) throws Exception {
        int port = args.length == 2 && args[0].equals("-port") ? Integer.parseInt(args[1]) : 4001;
        UdpResponder echo = echo(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port));
        System.out.println("UDP responder (echo) on 127.0.0.1 port " + echo.getPort());
        Thread.currentThread().join();
    }

    @Override
    public void close() {
        closed = true;
        selector.wakeup();
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            for (Session s : new ArrayList<>(sessions.values()))
                s.end(false);
            notifyAll();
        }
        runCallbacks();
        try {
            selector.close();
            channel.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    static long now() {
        return System.nanoTime() / 1000;
    }

    /** How far 'to' lies after 'from' in the 30-bit sequence space. */
    static int dist(int from, int to) {
        int d = to - from;
        return d < 0 ? d + SEQ_MOD : d;
    }

    static int next(int seq) {
        return (seq + 1) % SEQ_MOD;
    }

    private void run() {
        ByteBuffer buf = ByteBuffer.allocate(65536);
        while (!closed) {
            try {
                selector.select(2);
                selector.selectedKeys().clear();
                synchronized (this) {
                    for (int n = 0; n < 256; n++) {
                        buf.clear();
                        SocketAddress from = channel.receive(buf);
                        if (from == null)
                            break;
                        buf.flip();
                        received(from, buf);
                    }
                    long t = now();
                    for (Session s : new ArrayList<>(sessions.values()))
                        s.tick(t);
                }
                runCallbacks();
            } catch (IOException e) {
                if (!closed)
                    System.err.println("UDP responder: " + e);
            }
        }
    }

    private void runCallbacks() {
        List<Runnable> todo;
        synchronized (this) {
            todo = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        for (Runnable r : todo)
            r.run();
    }

    private void send(SocketAddress to, ByteBuffer b) throws IOException {
        b.rewind();
        channel.send(b, to);
    }

    private void received(SocketAddress from, ByteBuffer b) throws IOException {
        if (b.remaining() < 1)
            return;
        int first = b.get(0) & 0xff;
        Session s = sessions.get(from);
        if (first == T_CONNECT) {
            if (b.remaining() < 280)
                return;
            int version = b.get(1), initial = b.getInt(4);
            if (s != null && s.clientInitial != initial) {
                s.end(false);
                s = null;
            }
            if (s == null) {
                if (version < 3)
                    return; // the client rejects any answer below version 3 anyway
                s = new Session(from, Math.min(version, 5), Math.min(b.getShort(2) & 0xffff, MAX_PAYLOAD), initial);
                sessions.put(from, s);
            }
            s.sendConnectReply(b.getShort(16) & 0xffff);
            return;
        }
        if (s == null)
            return;
        if (first < 0x80) {
            s.cpkt(b);
            return;
        }
        switch (first) {
        case T_ACK:
            if (b.remaining() >= 20)
                s.ack(b.getShort(2) & 0xffff, b.getInt(4), b.getInt(12));
            break;
        case T_ACK2:
            if (b.remaining() >= 8)
                s.ack2(b.getShort(2) & 0xffff, b.getInt(4));
            break;
        case T_NAK:
            s.nak(b);
            break;
        case T_SHUTDOWN:
            send(from, ByteBuffer.wrap(new byte[] {(byte) T_SHUTDOWN}));
            s.end(true);
            break;
        case T_RESET:
            s.end(false);
            break;
        default:
            break; // KEEPALIVE: the client echoes them and never starts one
        }
    }

    /** One client session: the sequence spaces of both directions and its connections. */
    final class Session {
        final SocketAddress peer;
        final int version, payload, clientInitial, initial;
        final Map<Integer, Conn> conns = new HashMap<>();
        boolean established;

        // receiving
        int recvNext, recvHigh;
        final Map<Integer, byte[]> early = new HashMap<>();
        int ackSeq, newSinceAck;
        long lastAckTime, lastNakTime;
        final long[] ackTimes = new long[1024];
        int rtt = 10_000, rate;
        long rateBase, burstStart;
        int rateCount, burstCount;

        // sending
        int sendNext, sendBase, peerWindow = 64;
        final ArrayDeque<byte[]> queue = new ArrayDeque<>();
        final Map<Integer, byte[]> unacked = new HashMap<>();
        long queuedBytes, lastProgress;

        Session(SocketAddress peer, int version, int payload, int clientInitial) {
            this.peer = peer;
            this.version = version;
            this.payload = payload;
            this.clientInitial = clientInitial;
            int seq = 0;
            while (seq == 0)
                seq = (int) ((System.nanoTime() >>> 7) % SEQ_MOD);
            initial = sendNext = sendBase = seq;
            recvNext = clientInitial;
            recvHigh = (clientInitial + SEQ_MOD - 1) % SEQ_MOD;
            lastAckTime = now();
        }

        void sendConnectReply(int attempt) throws IOException {
            ByteBuffer r = ByteBuffer.allocate(280);
            r.put(0, (byte) T_CONNECT).put(1, (byte) version).putShort(2, (short) payload);
            r.putInt(4, initial).putInt(8, WINDOW).putInt(12, 120);
            r.putShort(16, (short) attempt).putShort(18, (short) 3); // CNCT_RESPONSE | CNCT_MAX_PAYLOAD
            InetSocketAddress me = (InetSocketAddress) channel.getLocalAddress();
            InetSocketAddress them = (InetSocketAddress) peer;
            r.putShort(20, (short) me.getPort()).putShort(22, (short) them.getPort());
            putName(r, 24, me.getAddress().getHostAddress());
            putName(r, 152, them.getAddress().getHostAddress());
            send(peer, r);
        }

        private void putName(ByteBuffer r, int at, String name) {
            byte[] b = name.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            r.position(at);
            r.put(b, 0, Math.min(b.length, 128));
        }

        // ---- receiving: connection packets from the client ----

        void cpkt(ByteBuffer b) throws IOException {
            if (b.remaining() < 8)
                return;
            established = true; // any connection packet also completes the handshake
            int seq = b.getInt(0);
            int flags = b.get(5);
            long t = now();
            measure(flags, t);
            int d = dist(recvNext, seq);
            if (d >= HALF) {
                lastAckTime = 0; // left of the window: our ack was lost, repeat it
                return;
            }
            if (d >= MAX_EARLY || early.containsKey(seq))
                return;
            byte[] p = new byte[b.remaining()];
            b.get(p);
            early.put(seq, p);
            if (dist(recvHigh, seq) < HALF)
                recvHigh = seq;
            boolean gap = d > 0;
            byte[] q;
            while ((q = early.remove(recvNext)) != null) {
                recvNext = next(recvNext);
                newSinceAck++;
                deliver(q);
            }
            if (gap && !early.isEmpty() && t - lastNakTime > nakHoldOff())
                sendNak(recvHigh);
            if (newSinceAck >= WINDOW / 2 || (flags & 0x02) != 0)
                sendAck(t);
        }

        /** Receive rate in packets/s: over the quickstart burst (flags 0x01..0x02), else over 10 ms spans. */
        void measure(int flags, long t) {
            if ((flags & 0x01) != 0) {
                burstStart = t;
                burstCount = 0;
            } else if (burstStart != 0) {
                burstCount++;
                if ((flags & 0x02) != 0) {
                    long dt = Math.max(1, t - burstStart);
                    rate = (int) (burstCount * 1_000_000L / dt);
                    burstStart = 0;
                }
            }
            rateCount++;
            if (t - rateBase >= ACK_INTERVAL) {
                if (rateCount >= 4 && rateBase != 0) {
                    int r = (int) (rateCount * 1_000_000L / (t - rateBase));
                    rate = rate == 0 ? r : (rate * 3 + r) / 4;
                }
                rateBase = t;
                rateCount = 0;
            }
        }

        void deliver(byte[] p) {
            int type = p[4], src = p[6], tgt = p[7];
            Conn c = conns.get(src);
            switch (type) {
            case C_CONNECT:
                if (c != null)
                    c.finish();
                c = new Conn(this, tgt, src);
                conns.put(src, c);
                queue(c.header(C_CONNECT, 0));
                Conn accepted = c;
                callbacks.add(() -> handler.accepted(accepted));
                break;
            case C_DATA:
                if (c != null && !c.inEof) {
                    c.in.add(p);
                    c.received += p.length - 8;
                    UdpResponder.this.notifyAll();
                }
                break;
            case C_SHUTDOWN:
                if (c != null) {
                    c.inEof = true;
                    UdpResponder.this.notifyAll();
                }
                break;
            case C_RESET:
                if (c != null)
                    c.finish();
                break;
            default:
                break;
            }
        }

        void sendAck(long t) throws IOException {
            ByteBuffer a = ByteBuffer.allocate(20);
            a.put(0, (byte) T_ACK).putShort(2, (short) ackSeq);
            a.putInt(4, (recvNext + SEQ_MOD - 1) % SEQ_MOD);
            a.putInt(8, Math.max(rtt, 10_000)).putInt(12, WINDOW).putInt(16, rate);
            ackTimes[ackSeq % ackTimes.length] = t;
            ackSeq = (ackSeq + 1) & 0xffff;
            send(peer, a);
            lastAckTime = t;
            newSinceAck = 0;
            if (!early.isEmpty() && t - lastNakTime > nakHoldOff())
                sendNak(recvHigh);
        }

        /** A NAK is repeated only after the resends it asked for had time to arrive. */
        long nakHoldOff() {
            return Math.max(2L * rtt, 20_000);
        }

        /** NAKs what is missing from recvNext up to and including 'upTo': a range is start|bit31, end. */
        void sendNak(int upTo) throws IOException {
            int[] e = new int[MAX_NAK_ENTRIES];
            int n = 0, span = dist(recvNext, upTo);
            if (span >= HALF)
                return;
            int seq = recvNext;
            for (int i = 0; i <= span && n < MAX_NAK_ENTRIES - 1; i++, seq = next(seq)) {
                if (early.containsKey(seq))
                    continue;
                int end = seq;
                while (i < span && !early.containsKey(next(end))) {
                    end = next(end);
                    i++;
                }
                if (end == seq)
                    e[n++] = seq;
                else {
                    e[n++] = seq | 0x80000000;
                    e[n++] = end;
                }
                seq = end;
            }
            if (n == 0)
                return;
            ByteBuffer k = ByteBuffer.allocate(4 + 4 * n);
            k.put(0, (byte) T_NAK).putShort(2, (short) n);
            for (int i = 0; i < n; i++)
                k.putInt(4 + 4 * i, e[i]);
            send(peer, k);
            lastNakTime = now();
        }

        void ack2(int ackSeqEcho, int clientNext) throws IOException {
            long sent = ackTimes[ackSeqEcho % ackTimes.length];
            if (sent != 0) {
                int sample = (int) Math.max(1, now() - sent);
                rtt = (rtt * 7 + sample) / 8;
            }
            // The client has sent up to clientNext-1: whatever of that is missing was lost
            int last = (clientNext + SEQ_MOD - 1) % SEQ_MOD;
            if (clientNext != recvNext && dist(recvNext, last) < HALF && now() - lastNakTime > nakHoldOff())
                sendNak(last);
        }

        // ---- sending: our connection packets to the client ----

        void queue(byte[] p) {
            queue.add(p);
            queuedBytes += p.length;
        }

        void ack(int clientAckSeq, int cumulative, int window) throws IOException {
            established = true;
            ByteBuffer a2 = ByteBuffer.allocate(8);
            a2.put(0, (byte) T_ACK2).putShort(2, (short) clientAckSeq).putInt(4, sendNext);
            send(peer, a2);
            peerWindow = Math.max(window, 16);
            int d = dist(sendBase, cumulative);
            if (d < dist(sendBase, sendNext)) {
                for (int i = 0; i <= d; i++) {
                    byte[] p = unacked.remove(sendBase);
                    if (p != null)
                        queuedBytes -= p.length;
                    sendBase = next(sendBase);
                }
                lastProgress = now();
                UdpResponder.this.notifyAll();
            }
        }

        void nak(ByteBuffer b) throws IOException {
            if (b.remaining() < 8)
                return;
            int count = b.getShort(2);
            if (count < 1 || b.remaining() < 4 + 4 * count)
                return;
            int resent = 0;
            for (int i = 0; i < count && resent < peerWindow; i++) {
                int v = b.getInt(4 + 4 * i), from = v & 0x7fffffff, to = from;
                if (v < 0 && i + 1 < count)
                    to = b.getInt(4 + 4 * ++i) & 0x7fffffff;
                for (int seq = from; dist(seq, to) < HALF && resent < peerWindow; seq = next(seq)) {
                    byte[] p = unacked.get(seq);
                    if (p != null) {
                        send(peer, ByteBuffer.wrap(p));
                        resent++;
                    }
                    if (seq == to)
                        break;
                }
            }
        }

        void tick(long t) throws IOException {
            if (!established)
                return;
            int inFlight = dist(sendBase, sendNext);
            if (inFlight > 0 && t - lastProgress > Math.max(4L * rtt, 50_000)) {
                // No ack for a while: resend the oldest and the newest packet in flight
                send(peer, ByteBuffer.wrap(unacked.get(sendBase)));
                if (inFlight > 1)
                    send(peer, ByteBuffer.wrap(unacked.get((sendNext + SEQ_MOD - 1) % SEQ_MOD)));
                lastProgress = t;
            }
            for (int n = 0; n < 32 && !queue.isEmpty() && dist(sendBase, sendNext) < peerWindow; n++) {
                byte[] p = queue.poll();
                ByteBuffer.wrap(p).putInt(0, sendNext);
                if (unacked.isEmpty())
                    lastProgress = t;
                unacked.put(sendNext, p);
                sendNext = next(sendNext);
                send(peer, ByteBuffer.wrap(p));
            }
            if (newSinceAck > 0 ? t - lastAckTime >= ACK_INTERVAL : t - lastAckTime >= IDLE_ACK_INTERVAL)
                sendAck(t);
        }

        void end(boolean orderly) {
            if (sessions.get(peer) == this)
                sessions.remove(peer);
            for (Conn c : conns.values())
                c.finish();
            UdpResponder.this.notifyAll();
            callbacks.add(() -> handler.ended(peer, orderly));
        }
    }

    /** One connection of a session, as byte streams. */
    public final class Conn implements Closeable {
        final Session session;
        public final int localCid, remoteCid;
        final ArrayDeque<byte[]> in = new ArrayDeque<>();
        int inPos = 8;
        boolean inEof, outClosed;
        long received;

        Conn(Session session, int localCid, int remoteCid) {
            this.session = session;
            this.localCid = localCid;
            this.remoteCid = remoteCid;
        }

        public SocketAddress getPeer() {
            return session.peer;
        }

        byte[] header(int type, int len) {
            byte[] p = new byte[8 + len];
            p[4] = (byte) type;
            p[6] = (byte) localCid;
            p[7] = (byte) remoteCid;
            return p;
        }

        void finish() {
            inEof = true;
            outClosed = true;
        }

        /** Bytes received so far on this connection. */
        public long received() {
            synchronized (UdpResponder.this) {
                return received;
            }
        }

        /** Blocks until data arrives; -1 once the client has shut its side down. */
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (UdpResponder.this) {
                while (in.isEmpty() && !inEof) {
                    try {
                        UdpResponder.this.wait();
                    } catch (InterruptedException e) {
                        throw new java.io.InterruptedIOException();
                    }
                }
                if (in.isEmpty())
                    return -1;
                byte[] p = in.peek();
                int n = Math.min(len, p.length - inPos);
                System.arraycopy(p, inPos, b, off, n);
                inPos += n;
                if (inPos == p.length) {
                    in.poll();
                    inPos = 8;
                }
                return n;
            }
        }

        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (UdpResponder.this) {
                while (len > 0) {
                    while (session.queuedBytes > (4 << 20) && !outClosed) {
                        try {
                            UdpResponder.this.wait();
                        } catch (InterruptedException e) {
                            throw new java.io.InterruptedIOException();
                        }
                    }
                    if (outClosed)
                        throw new IOException("UDP connection closed");
                    int n = Math.min(len, session.payload - 8);
                    byte[] p = header(C_DATA, n);
                    System.arraycopy(b, off, p, 8, n);
                    session.queue(p);
                    off += n;
                    len -= n;
                }
            }
            selector.wakeup();
        }

        /** Sends the connection SHUTDOWN after the queued data; reading goes on until the client's. */
        @Override
        public void close() {
            synchronized (UdpResponder.this) {
                if (outClosed)
                    return;
                outClosed = true;
                session.queue(header(C_SHUTDOWN, 0));
                UdpResponder.this.notifyAll();
            }
            selector.wakeup();
        }

        public InputStream getInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return Conn.this.read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return len == 0 ? 0 : Conn.this.read(b, off, len);
                }

                @Override
                public void close() {
                    Conn.this.close();
                }
            };
        }

        public OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    Conn.this.write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    Conn.this.write(b, off, len);
                }

                @Override
                public void close() {
                    Conn.this.close();
                }
            };
        }
    }
}
