/*
 * Runs client-side UDP transfer tests against a test server. main parses options into static
 * fields, starts a console thread that reads commands from stdin, and then runs the tests one
 * after another on the main thread. For each test, a test_control_block opens a TCP control socket
 * and sends start_test. An accept_test reply starts a SessionTest thread, which initializes and
 * connects a UdpSession and starts one ConnectionTest thread per connection, each sending
 * totalData bytes. Each block's lock and condition coordinate these threads, testLock guards the
 * shared block list and counters, and quitFlag stops new work; cleanup must follow test() for each
 * block.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.udp.ConnectionStatistics;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.LogManager;

/**
 * Holds the run settings in static fields that main writes once before any test starts; the
 * console, session and connection threads then read them.
 */
public class TestUdp {

    /**
     * Set by -server; remoteAddr combines it with the -port value and serves both as the TCP
     * control endpoint and as the UDP session's connect target.
     */
    static String remoteHost;
    static InetSocketAddress remoteAddr;

    /**
     * Both stay null unless -route is given; SessionTest checks relayAddr to decide whether to
     * route the session through the relay.
     */
    static String relayHost;
    static InetSocketAddress relayAddr;

    /**
     * State for one test iteration. The same lock and condition are shared by the main thread, the
     * session thread, every connection thread and the console, and they guard connectionsDone,
     * abort, errors and us.
     */
    private static class test_control_block implements Runnable {
        /**
         * Each connection's send buffer has this size, and it is also the largest chunk one pass
         * of the send loop tries to deliver.
         */
        private static int BUFFER_SIZE = 32*1024;

        /**
         * clientId is the 1-based test number from main and is sent as tstid; serverId stays 0
         * until an accept_test sets it, which cleanup uses to decide whether to print the
         * completion line.
         */
        int clientId;
        int serverId;
        /**
         * Taken from the lstn_cid option of accept_test; the parser rejects negative values.
         */
        int listenCid;
        /**
         * The session thread waits on event; each connection thread signals it when it finishes,
         * and cleanup signals it when aborting.
         */
        Lock lock;
        Condition event;

        // Control socket
        Socket controlSock;
        SocketChannel channel;
        Condition sockEvent;
        /**
         * Allocated at 256 bytes in the constructor; the control exchange itself goes through the
         * reader and writer created in test.
         */
        ByteBuffer buffer;

        // Session information
        UdpSession us;
        int selectControl;

        /**
         * Drives one UDP connection on its own thread: it sends totalData bytes taken from a
         * buffer of random bytes, shuts the connection down, prints the statistics and reports
         * completion to the enclosing block.
         */
        private class ConnectionTest implements Runnable {
            private UdpConnection con;
            private Thread thread;
            /**
             * Separate from the control block's buffer, so each connection thread fills and sends
             * its own copy.
             */
            private ByteBuffer buffer;

            /**
             * thread stays null until begin, and cleanup_connections joins only non-null threads.
             */
            public ConnectionTest(UdpConnection con) {
                this.con = con;
                this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
                this.thread = null;
            }

            /**
             * The increment and the signal happen under lock, so the session thread's wait loop
             * sees the new count on waking and compares it with connectionCount. run calls this on
             * each path it returns by, so every started connection is counted once.
             */
            private void signalFinished() {
                lock.lock();
                connectionsDone++;
                event.signal();
                lock.unlock();
            }

            /**
             * Packet counts are printed first and always. Throughput is computed from wall-clock
             * milliseconds, for example 4194304 bytes over 2000 ms gives 2.0 seconds and 4194304 *
             * 1000 / 2000 = 2097152 Bytes/second.
             */
            private void print_connection_stats(Date start, Date end, long bytesDelivered) {
                ConnectionStatistics stats;

                stats = con.getStatistics();

                System.out.println("Connection " + con.lclCid + " total data packets sent:  " + stats.getPacketsSent());
                System.out.println("Connection " + con.lclCid + " total data packets received:  " + stats.getPacketsReceived());

                // errors is the block-wide flag, so a failure in the session or in any connection
                // suppresses the throughput line for every connection that prints after it.
                if (errors) {
                    return;
                }

                long duration = end.getTime() - start.getTime();
                double durationSeconds = ((double) duration) / 1000.0;

                if (bytesDelivered > 0) {
                    System.out.println("Connection " + con.lclCid
                            + " transferred " + bytesDelivered + " bytes in " + durationSeconds + " seconds ("
                            + (((double) bytesDelivered) * 1000) / ((double) duration)
                            + " Bytes/second)");
                }
            }

            /**
             * Sends in chunks of at most BUFFER_SIZE, resending the same random content for every
             * chunk, and counts only the bytes that send reports as delivered.
             */
            public void run() {
                Date start;
                Date end_send;
                Date end;
                int xmit;
                long remaining;

                Thread.currentThread().setName("Connection " + con.lclCid + "-" + con.rmtCid);

                // Fill the buffer with random data
                buffer.clear();
                // Filled once per run, so the same 32 KiB pattern repeats across all chunks.
                for (int i = 0; i < BUFFER_SIZE; ++i)
                {
                    buffer.put((byte) (Math.random() * 256.0));
                }
                // After the flip, position is 0 and limit is BUFFER_SIZE, ready for the first
                // send.
                buffer.flip();

                start = new Date();
                System.out.println("Connection " + con.lclCid + " connected at: " + start.toString());

                long totalBytesDelivered = 0;

                // remaining counts bytes still owed across all chunks; with totalData 100000 the
                // chunks are 32768, 32768, 32768 and finally 1696.
                remaining = totalData;
                while (remaining > 0) {
                    xmit = BUFFER_SIZE;
                    if (xmit > remaining) {
                        xmit = (int) remaining;
                    }

                    // The last chunk sends only what is left
                    buffer.limit(xmit);
                    // send may deliver only part of the chunk, so this loop repeats until xmit,
                    // the bytes left in this chunk, reaches zero.
                    while (xmit > 0) {

                        int delivered = 0;
                        try {
                            // If the wait is interrupted, delivered stays 0, the counters are
                            // unchanged, and the loop calls send again for the same chunk.
                            delivered = con.send(buffer);
                        } catch (InterruptedException ie) {
                        } catch (Exception e) {
                            // Any other failure marks the whole test as failed and still signals
                            // completion, so the session thread's count reaches connectionCount;
                            // the connection is left without shutdown here and is destroyed later
                            // by cleanup_connections.
                            System.err.println("udptrans_send for connection " + con.lclCid + " fails:  " + e.getMessage());
                            errors = true;
                            signalFinished();
                            return;
                        }

                        // The buffer is rewound once its chunk has gone out in full. After a
                        // partial send the position is left as send left it, for the rest.
                        if (!buffer.hasRemaining()) {
                            buffer.position(0);
                        }
                        // The sum of the delivered counts is what the throughput figure uses, not
                        // totalData.
                        totalBytesDelivered += delivered;

                        xmit -= delivered;
                        remaining -= delivered;
                    }
                }

                try {
                    // A shutdown failure is only printed and does not set errors.
                    con.shutdown();
                } catch (Exception e) {
                    System.err.println("Received exception shutting down:  " + e.getMessage());
                }

                // end_send and end are taken back to back, so the two printed times are nearly
                // equal; the statistics use end.
                end_send = new Date();
                System.out.println("Connection " + con.lclCid + " sending complete at:  " + end_send.toString());

                end = new Date();
                System.out.println("Connection " + con.lclCid + " completes at:  " + end.toString());

                print_connection_stats(start, end, totalBytesDelivered);

                signalFinished();
            }

            /**
             * Called by the session thread only after the connection has connected.
             */
            public void begin() {
                thread = new Thread(this);
                thread.start();
            }
        }

        /**
         * connectionList and connectionCount cover only connections that connected and whose
         * threads were started; connectionsDone counts those threads that have signalled
         * completion.
         */
        List<ConnectionTest> connectionList;
        int connectionCount;
        int connectionsDone;

        /**
         * main sets this to the main thread itself; an accept_test replaces it with the session
         * thread, and that thread clears it when it aborts or fails to initialize.
         */
        Thread thread;
        /**
         * Set by cleanup, under lock, to stop a session thread that has not started yet or to end
         * its wait loop.
         */
        boolean abort;

        boolean errors;
        boolean complete;

        /**
         * Runs one UDP session for the test while holding lock for the whole run; it gives the
         * lock up only inside event.await.
         */
        private class SessionTest implements Runnable {

            /**
             * Loss is the resent count as a percentage of the sent count; 200 sent with 5 resent
             * prints 2.5. The division is skipped when nothing was sent.
             */
            private void print_session_stats(){
                SessionStatistics stats;

                stats = us.getStatistics();

                System.out.println("Total packets sent:  " + stats.pkts_sent);
                System.out.println("Total packets resent:  " + stats.pkts_resent);
                if (stats.pkts_sent != 0) {
                    System.out.println("Percent packet loss:  " + ((((double) stats.pkts_resent) * 100) / stats.pkts_sent));
                }
                System.out.println("Receive window high water mark:  " + stats.recv_window_hwm);
                System.out.println("Times the send window filled:  " + stats.send_window_filled_count);
            }

            public void run() {
                ConnectionTest c;

                Thread.currentThread().setName("Session " + serverId);

                // Because the lock is held from here on, console commands and connection threads
                // that take it must wait until this thread reaches event.await or returns.
                lock.lock();

                // Here cleanup has already set abort before this thread got the lock, so the
                // thread returns without creating a session.
                if (abort) {
                    thread = null;
                    lock.unlock();
                    return;
                }

                try {
                    // An exception leaves us null, and the null check that follows reports it.
                    us = UdpSession.initialize(clientConnectionCount, "", null);
                } catch (Exception e) {
                    // ignored
                }

                if (us == null) {
                    thread = null;
                    lock.unlock();
                    System.err.println("Unable to initialize the UDP transfer routines");
                    return;
                }

                if (debug) us.setDebug(true);

                // The values come from the command line; both bandwidth limits are 0 when not
                // given.
                us.setMaximumBandwidth(maxBandwidth);
                us.setMinimumBandwidth(minBandwidth);
                us.setAggressiveness(aggressiveness);
                if (relayAddr != null) {
                    System.err.format("Connections to '%s' will be routed through '%s', port %d.\n",
                            remoteHost, relayHost, relayAddr.getPort());
                    us.setRelay(relayAddr);
                }
                // Each loss simulation is applied only when its -lfp or -lfa count is positive.
                if (loseFirstPackets > 0) us.simulatePacketLoss(loseFirstPackets);
                if (loseFirstAcks > 0) us.simulateAckLoss(loseFirstAcks);

                // Try to connect the session
                try {
                    // The UDP session connects to the same host and port as the TCP control
                    // socket.
                    us.connect(remoteAddr, -1);
                } catch (IOException e) {
                    System.err.println("The UDP client session initialization fails: " + e.getMessage());
                    errors = true;
                }

                // On a connect failure the session is left in us, so cleanup can still terminate
                // it.
                if (errors) {
                    lock.unlock();
                    return;
                }

                // Connection ids run from 0 to clientConnectionCount - 1 and are cast to byte;
                // main keeps the count within MAX_UDP_CONNECTIONS. quitFlag is checked before each
                // one so that a quit stops further connections.
                for (int i = 0; i < clientConnectionCount; ++i) {
                    if (quitFlag.get()) {
                        break;
                    }

                    c = null;

                    try {
                        // A failed create skips this id without counting it, so the wait loop
                        // below does not wait for it.
                        c = new ConnectionTest(us.create((byte) i));
                    } catch (IOException e) {
                        System.err.println("Error creating UDP connection " + i + ":  " + e.getMessage());
                        errors = true;
                        continue;
                    }

                    try {
                        // The connection is given its own local id as the argument; on failure it
                        // is destroyed, is not counted and gets no thread.
                        c.con.connect((byte) c.con.lclCid);
                    } catch (Exception e) {
                        c.con.destroy();
                        System.err.println("Error establishing connection " + i + " over the UDP transport to " + remoteHost + ":  " + e.getMessage());
                        errors = true;
                        continue;
                    }

                    // The thread starts before the counters are updated. That is harmless: its
                    // signalFinished needs lock, which this thread still holds until event.await.
                    c.begin();

                    connectionCount++;
                    connectionList.add(c);
                }

                try {
                    // The loop ends when every started connection has signalled, or when quit or
                    // abort is seen after a wakeup; if no connection started, it does not wait at
                    // all.
                    while (connectionsDone < connectionCount) {
                        if (quitFlag.get() || abort) {
                            break;
                        }
                        event.await();
                    }
                } catch (InterruptedException e) {
                    System.err.println("Waiting for threads to shutdown was interrupted.");
                }


                // Statistics are printed on every path that reaches here, including after an abort
                // or quit.
                print_session_stats();

                // Disconnect the session
                try {
                    us.disconnect(1000);
                } catch (IOException e) {
                    System.err.println("Session disconnect failed:  " + e.getMessage());
                }

                lock.unlock();
            }
        }

        /**
         * Commands the server may send on the control socket; parse matches them
         * case-insensitively, and an unknown command ends the process with status 1.
         */
        enum command {
            ACCEPT("accept_test");

            private String cmd;

            command(String cmd){
                this.cmd = cmd;
            }

            static command parse(String text) {
                for (command cmd : values()){
                    if( cmd.cmd.equalsIgnoreCase(text)){
                        return cmd;
                    }
                }
                System.err.println("Invalid test command [" + text + "]");
                System.exit(1);
                return null;
            }
        }

        /**
         * Name=value options carried by accept_test; an unknown name ends the process with status
         * 1.
         */
        enum option {
            TEST_ID("tstid"),
            LISTEN_CID("lstn_cid");

            private String opt;

            option(String opt){
                this.opt = opt;
            }

            static option parse(String text) {
                for (option opt : values()){
                    if( opt.opt.equalsIgnoreCase(text)){
                        return opt;
                    }
                }
                System.err.println("Invalid test option [" + text + "]");
                System.exit(1);
                return null;
            }
        }

        /**
         * Runs on the main thread and connects the TCP control socket to remoteAddr; if that fails
         * the whole process exits.
         */
        public test_control_block(int clientId) {
            this.clientId = clientId;
            this.buffer = ByteBuffer.allocate(256);

            lock = new ReentrantLock();
            event = lock.newCondition();

            connectionList = new LinkedList<>();
            connectionCount = 0;
            connectionsDone = 0;
            abort = false;
            errors = false;
            complete = false;

            try {
                controlSock = new Socket(remoteAddr.getAddress(), remoteAddr.getPort());
            } catch (IOException e) {
                System.out.println("TCP test client control socket creation fails:  " + e.getMessage());
                System.exit(1);
            }

            this.channel = controlSock.getChannel();
        }

        /**
         * Handles one control line. For "accept_test tstid=7 lstn_cid=3", serverId becomes 7 and
         * listenCid becomes 3, and then the session thread starts. A pair without exactly one '=',
         * a tstid of 0 or less, or a negative lstn_cid ends the process.
         */
        private void parse_test_msg(String text) {

            if (text == null)
                return;

            // Words are separated by single spaces; the first word is the command and each later
            // word is one name=value pair.
            String[] words = text.split(" ");
            switch (command.parse(words[0])) {
                case ACCEPT:
                    for (int i = 1; i < words.length; ++i) {
                        String[] nameVal = words[i].split("=");

                        if (nameVal.length != 2) {
                            System.err.println("Invalid command received on test socket:  " + text);
                            System.exit(1);
                        }

                        switch (option.parse(nameVal[0])) {
                            case TEST_ID:
                                serverId = Integer.parseInt(nameVal[1]);
                                if (serverId <= 0) {
                                    System.err.println("Invalid command received on test socket:  " + text);
                                    System.exit(1);
                                }
                                break;
                            case LISTEN_CID:
                                listenCid = Integer.parseInt(nameVal[1]);
                                if (listenCid < 0) {
                                    System.err.println("Invalid command received on test socket:  " + text);
                                    System.exit(1);
                                }
                                break;
                            default:
                                System.err.println("Invalid command received on test socket:  " + text);
                                System.exit(1);
                                break;
                        }
                    }

                    // A serverId still 0 here means no tstid was given, and the test is rejected.
                    if (serverId == 0 || listenCid == -1) {
                        System.err.println("Invalid command received on test socket:  " + text);
                        System.exit(1);
                    }

                    Date d = new Date();
                    System.out.println("Starting test " + serverId + "-" + clientId + " at " + d.toString());

                    // The block's thread reference now points at the session thread, so cleanup
                    // will abort and join it instead of treating the main thread as the test
                    // thread.
                    thread = new Thread(new SessionTest());
                    thread.start();
                    break;
            }

        }

        public void run() {

        }

        public void terminate() {

        }

        /**
         * Announces the test, for example "start_test tstid=1 cncts=4", and then handles server
         * lines until the peer closes the socket or a read fails. main calls cleanup only after
         * this returns.
         */
        public void test() {
            try {
                PrintWriter pw = new PrintWriter(controlSock.getOutputStream());

                pw.println("start_test tstid=" + clientId + " cncts=" + clientConnectionCount);
                pw.flush();

                String text;
                BufferedReader rdr = new BufferedReader(new InputStreamReader(controlSock.getInputStream()));

                while (controlSock.isConnected()) {

                    text = rdr.readLine();

                    // The peer closed the control socket
                    if (text == null) {
                        break;
                    }

                    parse_test_msg(text);
                }
            } catch (IOException e) {
                System.out.println("Caught an exception reading control socket:  " + e.getMessage());
            }
        }

        /**
         * Waits for each started connection thread to finish sending and then destroys its
         * connection. It must run with lock released, because those threads take lock in
         * signalFinished.
         */
        private void cleanup_connections() {
            for (ConnectionTest c : connectionList) {
                if (c.thread != null) {
                    try {
                        c.thread.join();
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }

                c.con.destroy();
            }
        }

        /**
         * Tears a test down: it removes the block from the shared list, stops the session thread,
         * joins the connection threads, ends the session, closes the control socket and reports
         * the result.
         */
        public void cleanup() {
            // testLock is taken before lock, the same order the console uses, so the two cannot
            // each hold one lock while waiting for the other.
            testLock.lock();
            tcbList.remove(this);
            // Both counters are updated under testLock.
            testsCompletedCount++;
            lock.lock();

            if (errors) {
                clientErrorCount++;
            }
            // The session thread holds lock for its whole run and gives it up only inside
            // event.await(). Abort is set and signalled here, then lock is released before the
            // join. Joining while still holding it would leave the session thread unable to return
            // from await. Until an accept_test starts the session thread, thread is the test's own
            // (main) thread, which must not join itself.
            if (thread != null && thread != Thread.currentThread()) {
                abort = true;
                event.signal();
                lock.unlock();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // ignored
                }
                lock.lock();
            }

            // Connection threads still sending take lock in signalFinished, so it is released
            // while they are joined.
            lock.unlock();
            cleanup_connections();
            lock.lock();

            if (us != null) {
                try {
                    // The session thread has already disconnected a session that ran to its end
                    if (us.state != UdpSession.State.IDLE)
                        us.disconnect(1000);
                    us.terminate();
                } catch (IOException e) {
                    System.err.println("Exception caught when closing session:  " + e.getMessage());
                }
            }
            // Clearing us makes the console skip this block if it still sees it.
            us = null;

            lock.unlock();
            testLock.unlock();

            // The control socket is closed only after both locks are released.
            try {
                controlSock.close();
            } catch (IOException e2) {
                // ignore
            }

            // serverId is nonzero only if an accept_test arrived, so a test the server never
            // accepted prints no completion line.
            if (serverId != 0) {
                Date complete = new Date();


                System.out.println("Test " + serverId + "-" + clientId + " completed " + (errors ? "with errors" : "successfully") + " at " + complete.toString());
            }
        }

    }

    /**
     * Reads operator commands from stdin on its own thread until quitFlag is set, and applies each
     * one to every test currently in tcbList.
     */
    static class Console implements Runnable {

        enum keyword {
            ENABLE_TRACE("trace"),
            DISABLE_TRACE("notrace"),
            DISPLAY_STATE("state"),
            DROP_PKT("drop"),
            QUIT("quit");

            private String parameter;

            keyword(String parameter) {
                this.parameter = parameter;
            }

            /**
             * An unknown word goes through usage, which ends the whole process.
             */
            public static keyword parse(String text) {
                for (keyword key : keyword.values()) {
                    if (key.parameter.equalsIgnoreCase(text)) {
                        return key;
                    }
                }

                System.err.println("Invalid option [" + text + "]");
                usage();
                return null;
            }
        }


        /**
         * The first word chooses the command; trace takes a file name and drop takes an optional
         * packet count that defaults to 1.
         */
        private void receive(String text) {
            int count = 1;

            String[] words = text.split(" ");

            // A line made only of spaces splits into no words and is ignored.
            if (words.length == 0) {
                return;
            }

            keyword option = keyword.parse(words[0]);

            switch (option) {
                case DISABLE_TRACE:
                    // LogManager.reset removes all handlers and resets the logger levels.
                    LogManager.getLogManager().reset();
                    System.out.println("Logging configuration reset to defaults.");
                    break;


                case ENABLE_TRACE:
                    if (words.length < 2) {
                        System.out.println("Invalid trace command:  trace tracefile");
                        return;
                    }
                    try {
                        // The second word names a logging properties file, which replaces the
                        // current configuration.
                        LogManager logManager = LogManager.getLogManager();
                        FileInputStream inputStream = new FileInputStream(words[1]);
                        logManager.readConfiguration(inputStream);
                        inputStream.close();
                        System.out.println("Read new logging configuration from " + words[1]);
                    } catch (java.io.IOException e) {
                        System.err.println("Unable to read logging configuration from '" + words[1] + "'");
                    }
                    break;

                case DISPLAY_STATE:
                    String peerstr = null;
                    long nowUs = 0;

                    // Locks are taken in the order testLock, then the block's lock, then the
                    // session's own lock, so this waits while a session thread holds its lock
                    // outside event.await.
                    testLock.lock();
                    for (test_control_block tcb : tcbList) {
                        tcb.lock.lock();
                        if (tcb.us != null) {
                            final UdpSession s = tcb.us;
                            s.lock();
                            System.out.format("The session state %s (remote %s)",
                                    s.state,
                                    s.remoteAddress != null ? s.remoteAddress.getHostName() : "none");
                            System.out.format("    ack pkts received:         %15d\n", s.ackPktsReceived);
                            System.out.format("    ack pkts sent:             %15d\n", s.ackPktsSent);
                            System.out.format("    current send queue length: %15d\n", s.udpSendQueueLen);
                            System.out.println();
                            System.out.format("    nak pkts received:         %15d\n", s.nakPktsReceived);
                            System.out.format("    nak pkts sent:             %15d\n", s.nakPktsSent);
                            System.out.println();
                            System.out.format("    cpkts received:            %15d\n", s.cpktsReceived);
                            System.out.format("    cpkts sent:                %15d\n", s.cpktsSent);
                            System.out.println();
                            System.out.format("    cpkts rejected (dup):      %15d\n", s.cpktsRejectedDuplicate);
                            System.out.format("    cpkts rejected (left):     %15d\n", s.cpktsRejectedLeft);
                            System.out.format("    cpkts rejected (right):    %15d\n", s.cpktsRejectedRight);
                            System.out.format("    cpkts resent:              %15d\n", s.cpktsResent);
                            System.out.println();
                            System.out.format("    connect rtt:               %15d us\n", s.baseRoundTripTime);
                            System.out.format("    current measured rtt:      %15d us\n", s.averageRoundTripTime);
                            System.out.format("    measured recv bandwidth:   %15d pkts/sec\n", s.recvBandwidth);
                            System.out.format("    current ack interval:      %15d us\n", s.ackInterval);
                            // next ack in is nextAckTime minus the current System.nanoTime value
                            // in microseconds; a negative number means that time has already
                            // passed.
                            nowUs = System.nanoTime() / 1000;
                            System.out.format("    next ack in:               %15d us\n", s.nextAckTime - nowUs);
                            System.out.println();
                            System.out.format("    current send interval:     %15d us\n", s.sendInterval);
                            System.out.println();
                            System.out.format("    current recv data seq:     %15d\n", s.recvCurrentSeq);
                            System.out.format("    recv window size:          %15d pkts\n", s.recvWindowSize);
                            System.out.format("    recv window left seq:      %15d\n", s.recvWindowLeftSeq);
                            System.out.format("    seq on last ack sent:      %15d\n", s.lastAckSentSeq);
                            System.out.println();
                            System.out.format("    current send data_seq:     %15d\n", s.sendCurrentSeq);
                            System.out.format("    send window size:          %15d pkts\n", s.sendWindowSize);
                            System.out.format("    send window left seq:      %15d\n", s.sendWindowLeftSeq);
                            System.out.format("    seq on last ack rcvd:      %15d\n", s.lastAckRecvdSeq);

                            // Only the first entry of the returned array is printed, and only when
                            // there is one.
                            int[] lostPkts = s.get_lost_packet_sequences(1, new int[1]);

                            if (lostPkts != null && lostPkts.length > 0) {
                                System.out.format("    first missing seq:         %15d\n", lostPkts[0]);
                            }

                            // Empty table slots are skipped. Connecting connections show their
                            // target, open or closing ones show their counters, and any other
                            // state shows only the state name.
                            for (int i = 0; i < s.connectionTable.length; i++) {
                                UdpConnection c = s.connectionTable[i];

                                if (c == null) {
                                    continue;
                                }

                                System.out.println();
                                System.out.format("Connection %d\n", c.lclCid);
                                System.out.format("    state:                 %15s\n", c.state);
                                switch (c.state) {
                                    case CONNECTING:
                                        System.out.format("    connecting to:         cid %d at %s\n", c.rmtCid, s.remoteAddress.getHostName());
                                        break;

                                    case CONNECTED:
                                    case CLOSING:
                                    case CLOSE_WAIT:
                                        peerstr = "cid " + c.rmtCid;
                                        System.out.format("    peer:                      %15s at %s\n", peerstr, s.remoteAddress.getHostName());
                                        System.out.format("    data pkts received:        %15d\n", c.data_pkts_received);
                                        System.out.format("    data pkts sent:            %15d\n", c.data_pkts_sent);
                                        System.out.format("    bytes received:            %15d\n", c.bytes_received);
                                        System.out.format("    bytes sent:                %15d\n", c.bytes_sent);
                                        System.out.format("    current recv queue len:    %15d\n", c.recv_queue_len);
                                        System.out.format("    current send queue len:    %15d\n", c.send_queue_len);
                                        break;
                                }
                            }

                            s.unlock();
                        }
                        tcb.lock.unlock();
                    }
                    testLock.unlock();
                    break;

                // For example, "drop 5" applies simulatePacketLoss(5) to the session of every test
                // in the list; a bare "drop" uses 1.
                case DROP_PKT:
                    if (words.length >= 2) {
                        count = Integer.parseInt(words[1]);
                    }

                    testLock.lock();
                    for (test_control_block tcb : tcbList) {
                        tcb.lock.lock();
                        // us is null until the server accepts the test and after a failed init
                        if (tcb.us != null) {
                            tcb.us.simulatePacketLoss(count);
                        }
                        tcb.lock.unlock();
                    }
                    testLock.unlock();
                    break;

                // quitFlag ends this console loop, stops main from starting further tests and
                // stops the session thread from creating more connections.
                case QUIT:
                    quitFlag.set(true);
                    break;
            }
        }

        /**
         * text defaults to "quit" before each read, so a failed read ends the console as if quit
         * had been typed.
         */
        public void run() {
            String text;

            BufferedReader rdr = new BufferedReader(new InputStreamReader(System.in));

            while (!quitFlag.get()) {
                text = "quit";

                try {
                    text = rdr.readLine();
                } catch (IOException e) {
                }

                receive(text);
            }
        }
    }

    /**
     * Command-line options, matched case-insensitively; an unknown option prints usage and exits.
     */
    enum keyword {
        TRACE("-trace"),
        SERVER_HOST("-server"),
        SERVER_PORT("-port"),
        MD5("-md5"),
        CNCT_COUNT("-connections"),
        TEST_COUNT("-tests"),
        MAX_BANDWIDTH("-maxbw"),
        MIN_BANDWIDTH("-minbw"),
        AGGRESSIVENESS("-aggres"),
        LOSE_FIRST_PKTS("-lfp"),
        LOSE_FIRST_ACKS("-lfa"),
        SINGLE_LISTEN("-sl"),
        ROUTE("-route"),
        DEBUG("-debug"),
        HELP("-?");

        private String parameter;

        keyword(String parameter) {
            this.parameter = parameter;
        }

        public static keyword parse(String text) {
            for (keyword key : keyword.values()) {
                if (key.parameter.equalsIgnoreCase(text)) {
                    return key;
                }
            }

            System.err.println("Invalid option [" + text + "]");
            usage();
            return null;
        }
    }

    static boolean doMd5 = false;
    /**
     * Connections per session, limited by main to 1 through MAX_UDP_CONNECTIONS.
     */
    static int clientConnectionCount = 1;
    static int testCount = 1;
    /**
     * Both counters are updated by cleanup under testLock.
     */
    static int testsCompletedCount = 0;
    static int clientErrorCount = 0;
    /**
     * 0 means the limit was not given; when given, main checks that it lies between 1430 and
     * 143000000.
     */
    static long maxBandwidth = 0;
    static long minBandwidth = 0;
    /**
     * main accepts only 1 or 2 here.
     */
    static int aggressiveness = 2;
    /**
     * Counts passed to the session's loss simulation when positive; main rejects negative values.
     */
    static int loseFirstPackets = 0;
    static int loseFirstAcks = 0;
    static boolean debug = false;

    /**
     * Bytes each connection sends; the default is 4 * 1024 * 1024 = 4194304, and a trailing
     * positional argument replaces it.
     */
    static int totalData = 4 * 1024 * 1024; // override with cmdline

    /**
     * Guards tcbList and the completion counters against the console thread and the main thread.
     */
    static Lock testLock;
    /**
     * Set only by the console's quit command and read by the main loop, the console and the
     * session threads.
     */
    static AtomicBoolean quitFlag;

    /**
     * Tests that are currently running; main adds each block before test() and cleanup removes it.
     */
    static List<test_control_block> tcbList;

    /**
     * Always ends the process with status 1, so the code after a call is never reached.
     */
    private static void usage() {
        System.err.println();
        System.err.println("Usage: testudp [-port <portnum>]");
        System.err.println();
        System.err.println("       testudp -server <server_host> [-port <portnum>] [bytes_to_send]");
        System.err.println("             [-route <host>,<port>]");
        System.err.println();
        System.err.println("     to create a UDP client to connect to the server on the specified");
        System.err.println("     host and port");

        System.exit(1);
    }

    /**
     * Ends the process through usage.
     */
    private static void missingArg(String param){
        System.err.println("Missing argument after the '" + param + "' parameter.");
        usage();
    }

    /**
     * Ends the process through usage.
     */
    private static void invalidRoute(String arg) {
        System.err.println("'" + arg + "' is not a valid route specifier.");
        usage();
    }
    /**
     * Parses options, builds the addresses, starts the console and then runs testCount tests one
     * after another on this thread.
     */
    public static void main(String[] args) {

        // Fewer than two arguments cannot include -server and a host, so the usage text is
        // printed.
        if (args.length < 2) {
            usage();
            System.exit(1);
        }

        // Control port used when -port is absent.
        int port = 4000;
        int route_port = 0;
        int i = 0;

        // Options are read until the first argument that does not start with '-'. An option that
        // takes a value consumes the next argument, and a missing value, meaning the end of the
        // list or another '-' argument, ends the process.
        for (; i < args.length && args[i].charAt(0) == '-'; i++) {

            switch(keyword.parse(args[i])) {

                case SERVER_HOST:
                    i++;
                    if( i == args.length || args[i].charAt(0) == '-'){
                        missingArg(args[i - 1]);
                    }
                    remoteHost = args[i];
                    break;

                case SERVER_PORT:
                    i++;
                    if( i == args.length || args[i].charAt(0) == '-'){
                        missingArg(args[i - 1]);
                    }
                    try {
                        port = Integer.parseInt(args[i]);
                        // Ports outside 1 to 65535 are sent to the same error path as unparsable
                        // text.
                        if (port < 1 || port > 65535) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException e) {
                        System.err.println("'" + args[i] + "' is not a valid port specifier.");
                        System.exit(1);
                    }
                    break;

                case TRACE:
                    i++;
                    if( i == args.length || args[i].charAt(0) == '-'){
                        missingArg(args[i - 1]);
                    }
                    LogManager logManager = LogManager.getLogManager();
                    try {
                        FileInputStream stream = new FileInputStream(args[i]);
                        logManager.readConfiguration(stream);
                        stream.close();
                    } catch (java.io.IOException e) {
                        System.err.println("Unable to read logging configuration from '" + args[i] + "'");
                    }
                    break;

                case MD5:
                    doMd5 = true;
                    break;

                case CNCT_COUNT:
                    i++;
                    if( i == args.length || args[i].charAt(0) == '-'){
                        missingArg(args[i - 1]);
                    }
                    try {
                        clientConnectionCount = Integer.parseInt(args[i]);
                        if (clientConnectionCount < 1 || clientConnectionCount > UdpSession.MAX_UDP_CONNECTIONS) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException e) {
                        System.err.println("'" + args[i] + "' is not valid for a connection count.");
                        System.exit(1);
                    }
                    break;

                case TEST_COUNT:
                    i++;
                    if( i == args.length || args[i].charAt(0) == '-'){
                        missingArg(args[i - 1]);
                    }
                    try {
                        testCount = Integer.parseInt(args[i]);
                        if (testCount < 1) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException e) {
                        System.err.println("'" + args[i] + "' is not valid for a test iteration count.");
                        System.exit(1);
                    }
                    break;

                case MAX_BANDWIDTH:
                    i++;
                    if( i == args.length || args[i].charAt(0) == '-'){
                        missingArg(args[i - 1]);
                    }
                    try {
                        maxBandwidth = Long.parseLong(args[i]);
                        // Both bandwidth limits must lie between 1430 and 143000000 inclusive.
                        if( maxBandwidth < 1430 || maxBandwidth > 143000000){
                            throw new NumberFormatException();
                        }
                    } catch(NumberFormatException e){
                        System.err.println("'" + args[i] + "' is not valid for a maximum bandwidth specifier:");
                        System.err.println("  1430 <= maxbw <= 143000000");
                        System.exit(1);
                    }
                    break;

                case MIN_BANDWIDTH:
                    i++;
                    if( i == args.length || args[i].charAt(0) == '-'){
                        missingArg(args[i - 1]);
                    }
                    try {
                        minBandwidth = Long.parseLong(args[i]);
                        if( minBandwidth < 1430 || minBandwidth > 143000000){
                            throw new NumberFormatException();
                        }
                    } catch(NumberFormatException e){
                        System.err.println("'" + args[i] + "' is not valid for a minimum bandwidth specifier:");
                        System.err.println("  1430 <= maxbw <= 143000000");
                        System.exit(1);
                    }
                    break;

                case AGGRESSIVENESS:
                    i++;
                    if( i == args.length || args[i].charAt(0) == '-'){
                        missingArg(args[i - 1]);
                    }
                    try {
                        aggressiveness = Integer.parseInt(args[i]);
                        if( aggressiveness < 1 || aggressiveness > 2){
                            throw new NumberFormatException();
                        }
                    } catch(NumberFormatException e){
                        System.err.println("'" + args[i] + "' is not valid for an aggressiveness specifier:");
                        System.err.println("  0 <= aggressiveness <= 2");
                        System.exit(1);
                    }
                    break;

                case LOSE_FIRST_PKTS:
                    i++;
                    if( i == args.length || args[i].charAt(0) == '-'){
                        missingArg(args[i - 1]);
                    }
                    try {
                        loseFirstPackets = Integer.parseInt(args[i]);
                        // Zero is accepted and turns the simulation off.
                        if( loseFirstPackets < 0){
                            throw new NumberFormatException();
                        }
                    } catch(NumberFormatException e){
                        System.err.println("'" + args[i] + "' is not valid for an initial simulated packet loss specifier:");
                        System.err.println("  must be positive integer");
                        System.exit(1);
                    }
                    break;
                    
                case LOSE_FIRST_ACKS:
                    i++;
                    if( i == args.length || args[i].charAt(0) == '-'){
                        missingArg(args[i - 1]);
                    }
                    try {
                        loseFirstAcks = Integer.parseInt(args[i]);
                        if( loseFirstAcks < 0){
                            throw new NumberFormatException();
                        }
                    } catch(NumberFormatException e){
                        System.err.println("'" + args[i] + "' is not valid for an initial simulated packet loss specifier:");
                        System.err.println("  must be positive integer");
                        System.exit(1);
                    }
                    break;

                case ROUTE:
                    i++;
                    if (i == args.length || args[i].charAt(0) == '-') {
                        missingArg(args[i - 1]);
                    }
                    // The route is split at the first comma, so "gw,5000" gives relay host "gw"
                    // and port 5000.
                    int j = args[i].indexOf(',');
                    if (j < 0) {
                        invalidRoute(args[i]);
                    }
                    relayHost = args[i].substring(0, j);
                    String routep = args[i].substring(j + 1);
                    try {
                        route_port = Integer.parseInt(routep);
                        if (route_port < 1 || route_port > 65535) {
                            throw new NumberFormatException();
                        }
                    } catch (NumberFormatException e) {
                        System.err.println("'" + routep + "' is not valid for UDP port specifier.");
                        invalidRoute(args[i]);
                    }
                    // InetSocketAddress tries to resolve the host name when it is constructed.
                    relayAddr = new InetSocketAddress(relayHost, route_port);
                    break;

                case DEBUG:
                    debug = true;
                    break;

                case HELP:
                    usage();
                    break;
            }
        }

        // At most one positional argument may follow the options, namely the byte count for each
        // connection, for example "-server h 1048576".
        if( args.length - i > 1){
            System.err.println("Too many parameters specified.");
            usage();
        }

        if ((args.length - i) == 1) {

            try {
                totalData = Integer.parseInt(args[i]);
                if (totalData <= 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException e) {
                System.err.println("'" + args[i] + "' is not valid number of bytes to send.");
                invalidRoute(args[i]);
            }
        }

        // The address is built after the loop, so -port may come before or after -server.
        remoteAddr = new InetSocketAddress(remoteHost, port);

        // For example, -maxbw 10000 with -minbw 20000 lowers the minimum to 10000.
        if (maxBandwidth < minBandwidth) {
            System.err.println("The maximum bandwith was set less than the minimum.");
            System.err.println("Reseting the minimum to equal the maximum of " + maxBandwidth + " bytes/second.");
            minBandwidth = maxBandwidth;
        }

        // These shared structures must exist before the console thread starts, because its
        // commands use them.
        tcbList = new LinkedList<>();
        quitFlag = new AtomicBoolean(false);
        testLock = new ReentrantLock();

        Thread consoleThread = new Thread(new Console());
        consoleThread.setName("Console Thread");
        consoleThread.start();

        System.out.println("Attempting " + testCount + " tests of " + totalData + " bytes with " + remoteHost + ", port " + remoteAddr.getPort());
        // Tests run strictly one after another on the main thread; quit is checked only between
        // tests.
        for (i = 0; i < testCount; ++i) {
            if (quitFlag.get()) {
                break;
            }

            test_control_block tcb = new test_control_block(i + 1);
            // The block records the main thread as its thread, and cleanup skips joining that
            // thread unless an accept_test has replaced it with a session thread.
            Thread t = Thread.currentThread();
            t.setName("Test " + tcb.clientId);
            tcb.thread = t;

            // The block is added under testLock so that the console sees it while the test runs.
            testLock.lock();
            tcbList.add(tcb);
            testLock.unlock();

            // test returns only when the control socket ends, and cleanup then stops and joins
            // every thread of the test before the next iteration.
            tcb.test();

            tcb.cleanup();
        }
    }
}
