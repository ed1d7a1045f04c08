/*
 * Runs one file transfer with an agent over a control connection plus several data connections.
 * attemptConnection opens the control port, trades the HELLO, TRANSFER and OK lines and keeps the
 * session id; transfer then opens one DataStream per configured stream on that session and sends
 * or receives the files before the END and BYE exchange. When sending, local files are announced
 * with FILE lines and cut into chunks on a bounded queue that all data streams drain. When
 * receiving, GET and LIST build the file list, and each file's pieces reach an Incoming work file
 * through received(), with checkpoints kept so a later run can resume. Data-stream threads park
 * their failure in a shared field that every wait here rethrows; attemptConnection must run before
 * transfer, and close releases the ports and the UDP session.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.elements.FileData;
import com.talveno.interactivetransfer.engine.exceptions.DirectoryWithSameNameExistsException;
import com.talveno.interactivetransfer.engine.exceptions.MediaExchangeServerDisabledException;
import com.talveno.interactivetransfer.engine.exceptions.MissingConfigurationException;
import com.talveno.interactivetransfer.engine.exceptions.NoHeartbeatException;
import com.talveno.interactivetransfer.engine.exceptions.RemoteAgentException;
import com.talveno.interactivetransfer.engine.exceptions.RemoteCannotUseFilenameException;
import com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth.BandwidthResource;
import com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth.BandwidthResourceFactory;
import com.talveno.mobilize.ddsclient.connection.Port;
import com.talveno.mobilize.ddsclient.connection.Tcp;
import com.talveno.mobilize.ddsclient.connection.Udp;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The mx protocol (mxtcp and plain URLs): a control connection of text lines and 0xfe-wrapped
 * agent messages, and getNumberOfStreams() data connections that carry DataElements. See
 * stubs/com/talveno/stubs/PROTOCOL.md.
 */
public class ControlStream extends Stream implements TransportProtocol {
    /**
     * Largest piece read from a file being sent; sendFile sizes each buffer as the smaller of this
     * and the bytes left, so only a file's last piece is shorter.
     */
    private static final int CHUNK = 64 * 1024;
    /**
     * Incoming rewrites its checkpoint once the gap-free position has moved at least this far
     * since the last write, so a crash loses at most about 1 MiB of resumable progress.
     */
    private static final int CHECKPOINT_BYTES = 1024 * 1024;
    /**
     * The engine property whose change events throttleListener turns into a THROTTLE line for the
     * agent.
     */
    private static final String BANDWIDTH_PROPERTY = "com.talveno.interactivetransfer.engine.bandwidth_throttle";
    /** How long an mxwan attempt waits for the agent's UDP end to answer, in microseconds. */
    static final int UDP_CONNECT_TIMEOUT = 10000000;

    private TransferEngine engine;
    private TransferInstance instance;
    private String scheme;
    private String sessionId;
    /**
     * One per engine.getNumberOfStreams(), created in transfer; sendFile uses its length to spread
     * pieces round-robin, and awaitStreamsComplete compares against it.
     */
    private DataStream[] dataStreams;
    /**
     * Only created when sending; DataStream treats a null queue as receive mode.
     */
    private BlockingQueue<DataStream.Piece> pieces;
    /**
     * Keyed by file sequence number. It is concurrent because data-stream threads look entries up
     * in received() while the control thread adds and removes them.
     */
    private Map<Integer, Incoming> incoming = new ConcurrentHashMap<Integer, Incoming>();
    /**
     * First failure reported by a data stream; written from other threads and checked by every
     * wait loop in this class so the control thread stops with that cause.
     */
    private volatile Exception failure;
    /**
     * Time of the agent's last message; handleMessage refreshes it so readResponse can tell a
     * heartbeat timeout from any other read error.
     */
    private volatile long lastMessage;
    /**
     * Newest throttle value not yet sent to the agent; several changes between two reads collapse
     * into the last one.
     */
    private volatile Long pendingThrottle;
    /**
     * Count of receiving data streams that ended with a matching StreamComplete; guarded by this
     * object's monitor.
     */
    private int streamsComplete;
    private UdpSession udpSession;
    /**
     * Connection id that openUdpPort hands out next.
     */
    private byte nextCid;
    /**
     * Registered only while transfer runs; it just records the value, and the control thread sends
     * it before its next read.
     */
    private PropertyChangeListener throttleListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
            if (BANDWIDTH_PROPERTY.equals(event.getPropertyName()))
                pendingThrottle = (Long) event.getNewValue();
        }
    };

    /**
     * A file being received: the work file, its checkpoint, and the bytes written so far.
     */
    private class Incoming {
        final FileTransfer ft;
        final File work, checkpoint;
        final RandomAccessFile out;
        /**
         * contiguous is the end of gap-free data from the file start; received counts bytes
         * written in this run; expected is how many bytes this run still needs; lastCheckpoint is
         * the contiguous value last saved.
         */
        long contiguous, received, expected, lastCheckpoint;
        /**
         * Ranges written out of order, start mapped to end, that are not yet joined to the
         * contiguous prefix.
         */
        final TreeMap<Long, Long> ahead = new TreeMap<Long, Long>();

        Incoming(FileTransfer ft, File work, File checkpoint, long offset) throws IOException {
            this.ft = ft;
            this.work = work;
            this.checkpoint = checkpoint;
            out = new RandomAccessFile(work, "rw");
            // receiveFile resumes only at a position no larger than the work file, so this cuts
            // off any bytes past the resume point before new data arrives.
            out.setLength(offset);
            contiguous = lastCheckpoint = offset;
            // Only the part after the resume point is awaited; for example, a 10 MiB file resumed
            // at 4 MiB expects 6 MiB.
            expected = ft.getSize() - offset;
            // Saves the starting position at once so the checkpoint on disk matches the work file
            // just truncated.
            writeCheckpoint();
        }

        /**
         * Synchronized because several data streams can deliver pieces of the same file at once;
         * the bytes are written at their own offset, in any order.
         */
        synchronized void write(long offset, ByteBuffer bytes) throws IOException {
            int length = bytes.remaining();
            out.seek(offset);
            out.write(bytes.array(), bytes.arrayOffset() + bytes.position(), length);
            received += length;
            // Joins ranges to the prefix: with contiguous 0, a piece 65536..131072 arriving first
            // stays in ahead; when 0..65536 comes, both entries are polled and contiguous becomes
            // 131072. Math.max keeps overlapping or repeated ranges from moving it back.
            ahead.put(offset, offset + length);
            while (!ahead.isEmpty() && ahead.firstKey() <= contiguous)
                contiguous = Math.max(contiguous, ahead.pollFirstEntry().getValue());
            if (contiguous - lastCheckpoint >= CHECKPOINT_BYTES)
                writeCheckpoint();
            // Wakes await so it rechecks the received total.
            notifyAll();
        }

        /** Line 1: the position safely written; line 2: the file's size. */
        synchronized void writeCheckpoint() throws IOException {
            // PrintWriter on a File truncates it, so the checkpoint always holds just the two
            // current lines.
            PrintWriter writer = new PrintWriter(checkpoint);
            writer.println(contiguous);
            writer.println(ft.getSize());
            writer.close();
            lastCheckpoint = contiguous;
        }

        /**
         * The timed wait lets the loop notice a data-stream failure or shutdown even when no more
         * pieces arrive to notify it.
         */
        synchronized void await() throws Exception {
            while (received < expected) {
                if (failure != null)
                    throw failure;
                if (isShutdown())
                    throw new IOException("Transfer stopped");
                wait(200);
            }
        }
    }

    public ControlStream(TransferEngine engine, TransferInstance instance) throws Exception {
        // The port is left null here; attemptConnection supplies the control port through setPort.
        super(null, engine.getLogInstance());
        this.engine = engine;
        this.instance = instance;
        // The URL scheme chooses the kind of port openPort builds.
        scheme = instance.getUrl().getProtocol();
    }

    @Override
    public String toString() {
        return instance.toString();
    }

    /**
     * Called once for the control connection and once per data stream. Under mxwan the control
     * connection uses UDP unless the TCP control channel is enabled, and once a control port
     * exists every later call is UDP; http goes through a tunnel to the relay, and the rest use
     * TCP to the relay with a 10000 timeout.
     */
    private Port openPort() throws Exception {
        // mxwan: data always on UDP; control on UDP too unless use_tcp_control_channel
        if (scheme.equals("mxwan") && (getPort() != null || !engine.isTcpControlChannelEnabled()))
            return openUdpPort();
        // The plain scheme gets no TLS; other TCP schemes use the engine's encryption setting.
        Port.SSLMode mode = scheme.equals("plain") ? Port.SSLMode.NONE : engine.getEncryption();
        if (scheme.equals("http"))
            return new HttpTunnel(new InetSocketAddress(instance.getRelayAddress(), instance.getRelayPort()), engine.getLogInstance());
        // A peer host name is passed only when the engine validates certificates; otherwise null
        // is given.
        String peerName = engine.isValidateCertificate() ? instance.getAgentAddress().getHostName() : null;
        return new Tcp(new InetSocketAddress(instance.getRelayAddress(), instance.getRelayPort()), mode,
                engine.getCert(), peerName, 10000, engine.getLogInstance());
    }

    /**
     * mxwan: the next connection (cid 0, 1, ...; from 1 when the control connection is on TCP) of
     * a UDP session with the agent, which the first call opens with the engine's UDP settings.
     */
    private Port openUdpPort() throws Exception {
        if (udpSession == null) {
            if (getPort() != null)
                nextCid = 1;
            // Sized for every data stream plus the control connection; the settings are applied
            // before connect, so they hold from the start of the session.
            udpSession = UdpSession.initialize(engine.getNumberOfStreams() + 1, engine.getLogInstance(), engine);
            udpSession.setAggressiveness(engine.getAggressiveness() - 1);
            udpSession.setMaximumBandwidth(engine.getTargetRate());
            udpSession.setMinimumBandwidth(engine.getMinimumRate());
            if (instance.isRelaySet())
                udpSession.setRelay(new InetSocketAddress(instance.getRelayAddress(), instance.getRelayPort()));
            udpSession.connect(new InetSocketAddress(instance.getAgentAddress(), instance.getAgentPort()), UDP_CONNECT_TIMEOUT);
        }
        // The same id is used for both ends of the connection.
        byte cid = nextCid++;
        return new Udp(cid, cid, engine.getLogInstance(), udpSession);
    }

    /**
     * Connects, sends the transfer request and waits for the agent to accept it.
     */
    public void attemptConnection() throws Exception {
        setPort(openPort());
        // The agent speaks first; a missing or malformed greeting within 30 seconds ends the
        // attempt.
        String hello = read(30000);
        if (hello == null || !hello.startsWith("HELLO "))
            throw new UnexpectedResponseException(String.valueOf(hello), "HELLO 1 key=<key>");
        // The greeting's key is only used to encode the password when the port has no SSL engine.
        String appKey = parameters(hello).get("key");

        // The request is a first line followed by one key=value line per setting added through
        // line(), which leaves out empty values.
        StringBuilder request = new StringBuilder("TRANSFER mode=" + engine.getMode() + " streams="
                + engine.getNumberOfStreams() + " build=" + engine.getBuildNumber());
        if (instance.isRelaySet())
            line(request, "agent", instance.getAgentAddress().getHostName());
        line(request, "user", engine.getUser());
        if (engine.getPassword() != null && engine.getPassword().length > 0)
            line(request, "password", getPort().getSSLEngine() != null ? getUserData(engine.getPassword())
                    : getUserData(engine.getPassword(), appKey));
        line(request, "token", engine.getToken());
        line(request, "packageid", engine.getPackageID());
        if (engine.isJobNamePrefixSet())
            line(request, "jobnameprefix", engine.getJobNamePrefix());
        if (engine.isJobGroupSet())
            line(request, "jobgroup", engine.getJobGroup());
        line(request, "sandbox", engine.getSandbox());
        line(request, "service_data", engine.getServiceData());
        line(request, "session_id", engine.getSessionID());
        line(request, "statinterval", Long.toString(engine.getAgentStatUpdateInterval()));
        if (engine.getMode() == TransferMode.SEND)
            line(request, "destination", engine.getDestination());
        line(request, "dirmode", engine.getDirectoryHandlingMode().toString());
        line(request, "throttle", Long.toString(engine.getBandwidthThrottle()));
        JavaVersionedPropertyFetcher fetcher = new Java_16_PropertyFetcher();
        // Properties for the local address come first; general properties are added after them and
        // replace any with the same key.
        Properties client = fetcher.getProperties(getPort().getLocalInetAddress());
        client.putAll(fetcher.getProperties());
        for (String key : client.stringPropertyNames())
            line(request, "client." + key, client.getProperty(key));
        sendMsgln(request.toString());

        String answer = readResponse();
        // On OK the session id is kept for the data streams' STREAM lines and also given to the
        // engine.
        if (answer.startsWith("OK ")) {
            sessionId = parameters(answer).get("session");
            engine.setSessionID(sessionId);
        } else if (answer.startsWith("DISABLED")) {
            // The substring offsets drop the leading keyword: 8 characters for DISABLED, 5 for
            // ERROR.
            throw new MediaExchangeServerDisabledException(answer.substring(8).trim());
        } else if (answer.startsWith("ERROR")) {
            throw new IOException("Agent refused the transfer: " + answer.substring(5).trim());
        } else {
            throw new UnexpectedResponseException(answer, "OK session=<id>");
        }
    }

    /**
     * Newlines in a value become spaces, so a value cannot start a key line of its own.
     */
    private static void line(StringBuilder request, String key, String value) {
        if (value != null && value.length() > 0)
            request.append('\n').append(key).append('=').append(value.replace('\n', ' '));
    }

    /**
     * The key=value words of a line; "name" takes the rest of the line.
     */
    static Map<String, String> parameters(String line) {
        // Example: "FILE seq=3 size=10 name=a b=c.txt" gives name "a b=c.txt", seq "3" and size
        // "10"; words with no '=' or a leading '=' are ignored.
        Map<String, String> map = new HashMap<String, String>();
        String rest = line.trim();
        // The name must follow a space; a line that begins with "name=" is handled by the word
        // loop, so the name ends at its first space.
        int name = rest.indexOf(" name=");
        if (name >= 0) {
            map.put("name", rest.substring(name + 6));
            rest = rest.substring(0, name);
        }
        for (String word : rest.split(" ")) {
            int eq = word.indexOf('=');
            if (eq > 0)
                map.put(word.substring(0, eq), word.substring(eq + 1));
        }
        return map;
    }

    /**
     * Reads the agent's next line. The agent's messages (heartbeats included) keep the wait
     * going; a silence longer than the heartbeat allows ends it with NoHeartbeatException.
     */
    private String readResponse() throws Exception {
        // A throttle change made since the last exchange goes out before waiting for the agent's
        // answer.
        sendPendingThrottle();
        long interval = engine.getAgentStatUpdateInterval();
        // Allows five stat intervals but never under 10 seconds: 1000 ms gives 10000, 4000 ms
        // gives 20000, and no interval gives 60000.
        long timeout = interval > 0 ? Math.max(5 * interval, 10000) : 60000;
        // Silence is measured from the start of this wait, not from older traffic.
        lastMessage = System.currentTimeMillis();
        String line;
        try {
            line = read(timeout);
        } catch (IOException e) {
            // A read error after a full timeout of silence is reported as a lost heartbeat; any
            // other read error passes through unchanged.
            if (System.currentTimeMillis() - lastMessage >= timeout)
                throw new NoHeartbeatException("No message from the agent for " + timeout + " ms");
            throw e;
        }
        if (line == null) {
            // With no line, a stored data-stream failure is the cause reported; otherwise the
            // transfer is treated as stopped.
            if (failure != null)
                throw failure;
            throw new IOException("Transfer stopped");
        }
        return line.trim();
    }

    private void sendPendingThrottle() throws Exception {
        Long throttle = pendingThrottle;
        if (throttle != null && getPort() != null) {
            // Cleared before sending, so a change arriving during println stays pending for the
            // next read.
            pendingThrottle = null;
            println("THROTTLE " + throttle);
        }
    }

    @Override
    protected void handleMessage(HashMap<String, String> props) throws Exception {
        // Every agent message, whatever its type, counts as a heartbeat for readResponse.
        super.handleMessage(props);
        lastMessage = System.currentTimeMillis();
        String type = props.get("type");
        String text = props.get("text");
        if ("status".equals(type)) {
            engine.addStatusEvent(new StatusEvent(engine, text));
        } else if ("queued".equals(type)) {
            engine.addComponentQueuedStatusEvent(new ComponentQueuedStatusEvent(engine, text));
        } else if ("bandwidth".equals(type)) {
            // A removed resource makes the engine re-apply its overall throttle; any other action
            // applies that resource locally. Either way a status event reports the engine's
            // resulting throttle.
            BandwidthResource resource = BandwidthResourceFactory.getInstance().getBandwidthResource(props);
            if ("remove".equals(props.get("action"))) {
                engine.removeBandwidthResource(resource);
                engine.applyBandwidthThrottle();
            } else {
                engine.applyLocalBandwidthThrottle(resource);
            }
            engine.addTransferBandwidthStatusEvent(new TransferBandwidthStatusEvent(engine, text, engine.getBandwidthThrottle()));
        } else if ("rate".equals(type)) {
            if (props.containsKey("target"))
                engine.setTargetRate(Long.parseLong(props.get("target")), false);
            if (props.containsKey("minimum"))
                engine.setMinimumRate(Long.parseLong(props.get("minimum")), false);
        } else if ("error".equals(type)) {
            // An error naming a file becomes a warning and the transfer goes on; an error without
            // a name ends the transfer.
            if (props.containsKey("name"))
                engine.addWarning(new RemoteCannotUseFilenameException(text, props));
            else
                throw new RemoteAgentException(text, props);
        }
    }

    /**
     * Opens the data streams, moves the files, and ends the session with the agent.
     */
    public void transfer() throws Exception {
        // Removed in the finally block, so throttle changes outside a transfer never queue a
        // THROTTLE line.
        engine.addPropertyChangeListener(throttleListener);
        try {
            engine.preStreams();
            boolean sending = engine.getMode() == TransferMode.SEND;
            if (sending)
                pieces = new ArrayBlockingQueue<DataStream.Piece>(64);
            dataStreams = new DataStream[engine.getNumberOfStreams()];
            for (int i = 0; i < dataStreams.length; i++) {
                // Streams are opened one after another; each gets its index as stream id and joins
                // the session before starting its thread.
                dataStreams[i] = new DataStream(this, engine, openPort(), (byte) i, pieces);
                dataStreams[i].open(sessionId);
            }
            engine.preTransfer();
            if (sending) {
                send();
                // One END marker per stream, because each sending stream stops after taking a
                // single END.
                for (int i = 0; i < dataStreams.length; i++)
                    enqueue(DataStream.END);
                // Each stream gets up to 60 seconds to write its StreamComplete; a failure from
                // any of them is rethrown here.
                for (DataStream stream : dataStreams)
                    stream.join(60000);
                if (failure != null)
                    throw failure;
            } else {
                receive();
            }
            // After BYE a receiving transfer still waits until every data stream has confirmed its
            // byte count.
            println("END");
            String bye = readResponse();
            if (!bye.startsWith("BYE"))
                throw new UnexpectedResponseException(bye, "BYE");
            if (!sending)
                awaitStreamsComplete();
            engine.markTransferFinishedTime();
        } finally {
            engine.removePropertyChangeListener(throttleListener);
            // Files still open at this point were not finished; their checkpoints are saved so a
            // later run can resume them, and errors are ignored so the rest still close.
            for (Incoming file : incoming.values()) {
                try {
                    file.writeCheckpoint();
                    file.out.close();
                } catch (IOException ignore) {
                }
            }
            // Runs on success and on failure alike.
            engine.setFinished();
        }
    }

    private synchronized void awaitStreamsComplete() throws Exception {
        // Waits at most 30 seconds; a stored failure ends the wait early and takes priority over
        // the timeout message.
        long end = System.currentTimeMillis() + 30000;
        while (streamsComplete < dataStreams.length && failure == null && System.currentTimeMillis() < end)
            wait(200);
        if (failure != null)
            throw failure;
        if (streamsComplete < dataStreams.length)
            throw new DataStream.StreamException("Data streams did not complete");
    }

    synchronized void dataStreamComplete() {
        // Called by each receiving data stream once the agent's StreamComplete matched its byte
        // count.
        streamsComplete++;
        notifyAll();
    }

    /**
     * A data stream failed: the control stream stops waiting for the agent and ends the transfer
     * with the failure.
     */
    void dataStreamFailed(DataStream.StreamException e) {
        // Only the first failure is kept, so later streams failing in turn do not hide the cause.
        if (failure == null)
            failure = e;
        if (getPort() != null)
            wakeup();
    }

    private void enqueue(DataStream.Piece piece) throws Exception {
        // Timed offers let a full queue, which means stalled streams, still notice a failure or a
        // shutdown every 200 ms.
        while (!pieces.offer(piece, 200, TimeUnit.MILLISECONDS)) {
            if (failure != null)
                throw failure;
            if (isShutdown())
                throw new IOException("Transfer stopped");
        }
    }

    /**
     * The name a local path gets at the agent.
     */
    private String handledBase(String path) {
        // Example: "/home/u/data" becomes "data" in PATH mode and "home/u/data" otherwise; a
        // Windows drive letter and leading slashes are removed, and backslashes become slashes.
        if (engine.getDirectoryHandlingMode() == FileTransfer.DirectoryHandlingMode.PATH)
            return new File(path).getName();
        return path.replace('\\', '/').replaceFirst("^[A-Za-z]:", "").replaceFirst("^/+", "");
    }

    private List<FileTransfer> listLocalFiles() throws Exception {
        List<FileTransfer> files = new ArrayList<FileTransfer>();
        // A missing entry gives a warning and is skipped; the other entries still go.
        for (String entry : engine.getFiles()) {
            File file = new File(entry);
            if (!file.exists()) {
                engine.addWarning(new FileNotFoundException("No such file: " + entry));
                continue;
            }
            List<Path> paths = new ArrayList<Path>();
            if (file.isDirectory()) {
                // Symbolic links are followed during the walk, and kept as files, only when the
                // engine allows it; a directory yields only regular files.
                FileVisitOption[] options = engine.getFollowSymlinks() ? new FileVisitOption[] {FileVisitOption.FOLLOW_LINKS}
                        : new FileVisitOption[0];
                try (java.util.stream.Stream<Path> walk = Files.walk(file.toPath(), options)) {
                    Iterator<Path> it = walk.iterator();
                    while (it.hasNext()) {
                        Path p = it.next();
                        if ((engine.getFollowSymlinks() || !Files.isSymbolicLink(p)) && Files.isRegularFile(p))
                            paths.add(p);
                    }
                }
                // Sorted so a directory's files go in the same order on every run.
                Collections.sort(paths);
            } else {
                paths.add(file.toPath());
            }
            String base = handledBase(entry);
            for (Path path : paths) {
                // For a plain file the relative path is empty and the name is just its base; for
                // "/home/u/data/sub/a.txt" under "/home/u/data" it is "home/u/data/sub/a.txt"
                // (non-PATH mode).
                String relative = file.toPath().relativize(path).toString().replace('\\', '/');
                String name = relative.length() == 0 ? base : base + "/" + relative;
                String local = path.toString();
                boolean encrypt = engine.isFileEncryptionEnabled() && engine.isFileIncludedForEncryption(local);
                File f = path.toFile();
                // Sequence numbers are 1-based and run across all entries in list order.
                files.add(new FileTransfer(engine, files.size() + 1, local, 0, f.length(), f.lastModified(), false, name, encrypt));
            }
        }
        return files;
    }

    /**
     * The cipher of PassPhrase's file format (AES/CTR, key from the pass phrase, IV
     * "1234567812345678"), positioned at the offset.
     */
    private Cipher fileCipher(long offset) throws Exception {
        String phrase = engine.getFileEncryptionPassword();
        if (phrase == null || phrase.length() == 0)
            throw new MissingConfigurationException("No file encryption pass phrase has been set", "fileEncryptionPassword");
        // Doubling ten times makes 1024 copies, so even a one-character phrase is long enough for
        // the 16-character substring used as key.
        for (int i = 0; i < 10; i++)
            phrase += phrase;
        SecretKeySpec key = new SecretKeySpec(phrase.substring(7, 23).getBytes(), "AES");
        // The IV string's bytes are read as an unsigned number and advanced by whole 16-byte
        // blocks; for offset 40 the counter moves 2 blocks.
        byte[] counter = new BigInteger(1, "1234567812345678".getBytes()).add(BigInteger.valueOf(offset / 16)).toByteArray();
        byte[] iv = new byte[16];
        int copy = Math.min(16, counter.length);
        // toByteArray can return 17 bytes with a sign byte, or fewer than 16; the last bytes are
        // right-aligned into the 16-byte IV.
        System.arraycopy(counter, counter.length - copy, iv, 16 - copy, copy);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // Discards the keystream inside the first block, 8 bytes for offset 40, so encryption
        // resumes exactly at the offset.
        cipher.update(new byte[(int) (offset % 16)]);
        return cipher;
    }

    private void send() throws Exception {
        List<FileTransfer> files = listLocalFiles();
        // Every file is announced to the engine before any is offered to the agent.
        for (FileTransfer ft : files)
            engine.fileHeader(ft);
        for (FileTransfer ft : files) {
            println("FILE seq=" + ft.getSequence() + " size=" + ft.getSize() + " mtime=" + ft.getLastModifiedAt()
                    + " name=" + ft.getPathHandledName());
            String answer = readResponse();
            // The agent answers each FILE line with SKIP, DENY, SEND, or RESUME and the offset it
            // already has.
            if (answer.startsWith("SKIP")) {
                ft.skippedFileExists();
                engine.skipFile(ft);
                continue;
            }
            if (answer.startsWith("DENY")) {
                deny(ft, answer.substring(4).trim());
                continue;
            }
            long offset = 0;
            if (answer.startsWith("RESUME "))
                offset = Long.parseLong(answer.substring(7).trim());
            else if (!answer.startsWith("SEND"))
                throw new UnexpectedResponseException(answer, "SEND|RESUME <offset>|SKIP|DENY <reason>");
            engine.preFile(ft);
            if (offset > 0)
                engine.filePosition(ft, offset);
            // All of the file is queued before DONE; the agent then confirms it with STORED and
            // the same sequence number.
            sendFile(ft, offset);
            println("DONE seq=" + ft.getSequence());
            answer = readResponse();
            if (!answer.equals("STORED seq=" + ft.getSequence()))
                throw new UnexpectedResponseException(answer, "STORED seq=" + ft.getSequence());
            ft.setTransferred();
            engine.postFile(ft);
        }
    }

    private void deny(FileTransfer ft, String reason) {
        // The warning carries the file name and the agent's reason in the same fields an agent
        // error message uses.
        HashMap<String, String> set = new HashMap<String, String>();
        set.put("name", ft.getPathHandledName());
        set.put("text", reason);
        ft.skippedDenied();
        engine.addWarning(new RemoteCannotUseFilenameException("Agent cannot use " + ft.getPathHandledName() + ": " + reason, set));
        engine.skipFile(ft);
    }

    private void sendFile(FileTransfer ft, long offset) throws Exception {
        // The cipher starts at the resume offset so the resumed bytes continue the same keystream
        // as a full send.
        Cipher cipher = ft.isEncrypted() ? fileCipher(offset) : null;
        InputStream in = new FileInputStream(ft.getFile());
        try {
            long position = offset;
            in.skip(offset);
            int next = 0;
            while (position < ft.getSize()) {
                byte[] bytes = new byte[(int) Math.min(CHUNK, ft.getSize() - position)];
                // A short read is fine: only n bytes are encrypted and queued, and the position
                // advances by n; end of stream before the recorded size is an error.
                int n = in.read(bytes);
                if (n < 0)
                    throw new IOException("File shrank while being sent: " + ft.getFileString());
                if (cipher != null)
                    cipher.update(bytes, 0, n, bytes, 0);
                // Throttling happens before queuing, so the configured rate limits how fast file
                // data is read.
                engine.throttle(n);
                enqueue(new DataStream.Piece(ft, new FileData((byte) next, ft.getSequence(), position, bytes, n)));
                next = (next + 1) % dataStreams.length;
                position += n;
            }
        } finally {
            in.close();
        }
    }

    /**
     * The name a remote file gets under the destination directory.
     */
    private String handledRemoteName(String requested, String remote) {
        // Example: requesting "/data/in/" with remote "/data/in/a.txt" gives "in/a.txt" in PATH
        // mode (the requested path's parent is removed) and "data/in/a.txt" otherwise.
        String request = requested.replaceFirst("^/+", "").replaceFirst("/+$", "");
        String name = remote.replaceFirst("^/+", "");
        if (engine.getDirectoryHandlingMode() == FileTransfer.DirectoryHandlingMode.PATH) {
            String parent = new File(request).getParent();
            if (parent != null && name.startsWith(parent.replace('\\', '/') + "/"))
                name = name.substring(parent.length() + 1);
        }
        return name;
    }

    private void receive() throws Exception {
        List<FileTransfer> files = new ArrayList<FileTransfer>();
        for (String requested : engine.getFiles()) {
            // Every request is listed before any data is asked for, so all files are announced to
            // the engine first.
            println("GET name=" + requested);
            String answer = readResponse();
            if (answer.startsWith("MISSING")) {
                HashMap<String, String> set = new HashMap<String, String>();
                set.put("name", requested);
                engine.addWarning(new RemoteCannotUseFilenameException("No such file on the agent: " + requested, set));
                continue;
            }
            if (!answer.startsWith("LIST "))
                throw new UnexpectedResponseException(answer, "LIST count=<n>|MISSING");
            // LIST gives the number of file lines that follow, each with seq, size, mtime and
            // name.
            int count = Integer.parseInt(parameters(answer).get("count"));
            for (int i = 0; i < count; i++) {
                Map<String, String> file = parameters(readResponse());
                FileTransfer ft = new FileTransfer(engine, Integer.parseInt(file.get("seq")), file.get("name"), 0,
                        Long.parseLong(file.get("size")), Long.parseLong(file.get("mtime")), false,
                        handledRemoteName(requested, file.get("name")), false);
                files.add(ft);
                engine.fileHeader(ft);
            }
        }
        File destination = new File(engine.getDestination());
        // Checking exists again after a failed mkdirs accepts a directory created meanwhile by
        // someone else.
        if (!destination.exists() && !destination.mkdirs() && !destination.exists())
            throw new IOException("Cannot create directory: " + destination);
        for (FileTransfer ft : files)
            receiveFile(ft, destination);
    }

    private void receiveFile(FileTransfer ft, File destination) throws Exception {
        File target = new File(destination, ft.getPathHandledName());
        // A directory at the target path cannot be replaced, so the file is skipped with a warning
        // and the agent is told SKIP.
        if (target.isDirectory()) {
            ft.skippedFileExists();
            engine.addWarning(new DirectoryWithSameNameExistsException(target.getPath()));
            engine.skipFile(ft);
            println("SKIP seq=" + ft.getSequence());
            return;
        }
        if (target.exists() && target.length() == ft.getSize() && target.lastModified() == ft.getLastModifiedAt()) {
            ft.skippedFileExists();
            engine.skipFile(ft);
            println("SKIP seq=" + ft.getSequence());
            return;
        }
        File parent = target.getParentFile();
        if (!parent.exists() && !parent.mkdirs() && !parent.exists())
            throw new IOException("Cannot create directory: " + parent);
        // Data goes to a work file beside the target and replaces it only when complete.
        File work = new File(parent, "#work_file#" + target.getName());
        File checkpoint = new File(parent, "#chkpt_file#" + target.getName());
        long offset = 0;
        if (work.exists() && checkpoint.exists()) {
            try (BufferedReader in = new BufferedReader(new FileReader(checkpoint))) {
                long position = Long.parseLong(in.readLine().trim());
                long size = Long.parseLong(in.readLine().trim());
                // Resumes only when the checkpoint is for a file of the same size and does not
                // point past the work file; a bad checkpoint is logged and the file starts again
                // at 0.
                if (size == ft.getSize() && position <= work.length())
                    offset = position;
            } catch (Exception badCheckpoint) {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("Checkpoint corrupt: " + checkpoint + ": " + badCheckpoint);
            }
        }
        Incoming file = new Incoming(ft, work, checkpoint, offset);
        // Registered before SEND or RESUME so pieces that arrive right after the request find
        // their file.
        incoming.put(ft.getSequence(), file);
        engine.preFile(ft);
        if (offset > 0) {
            engine.filePosition(ft, offset);
            println("RESUME seq=" + ft.getSequence() + " offset=" + offset);
        } else {
            println("SEND seq=" + ft.getSequence());
        }
        // DONE means the agent has handed all data to its streams; await then waits until those
        // bytes have been written here.
        String answer = readResponse();
        if (!answer.startsWith("DONE seq=" + ft.getSequence()))
            throw new UnexpectedResponseException(answer, "DONE seq=" + ft.getSequence());
        file.await();
        incoming.remove(ft.getSequence());
        file.out.close();
        if (target.exists())
            target.delete();
        // The old target was deleted first because a rename over an existing file may fail.
        if (!work.renameTo(target))
            throw new IOException("Could not rename " + work + " to " + target);
        // The checkpoint goes only after the rename, so an earlier failure leaves the work file
        // resumable.
        checkpoint.delete();
        target.setLastModified(ft.getLastModifiedAt());
        ft.setTransferred();
        engine.postFile(ft);
    }

    /**
     * A piece of a file being received, from a data stream.
     */
    void received(FileData data) throws IOException {
        // Data for a sequence that is not being received is a protocol error; the data stream
        // reports it as a failure.
        Incoming file = incoming.get(data.getSequence());
        if (file == null)
            throw new DataStream.StreamException("Data for a file not requested: " + data.getSequence());
        ByteBuffer bytes = data.getBytes();
        int length = bytes.remaining();
        file.write(data.getOffset(), bytes);
        // Progress counts bytes as they are written, not per finished file.
        engine.fileProgress(file.ft, length);
    }

    public void shutdown() {
        // Marks the stream stopped, wakes a control-thread read, then stops every data stream
        // already created.
        shutdownStream();
        if (getPort() != null)
            wakeup();
        if (dataStreams != null) {
            for (DataStream stream : dataStreams) {
                if (stream != null)
                    stream.stop();
            }
        }
    }

    public void close() throws Exception {
        // Data streams stop before the control port closes; a UDP session is disconnected with a
        // one-second limit and terminated even if disconnecting fails.
        if (dataStreams != null) {
            for (DataStream stream : dataStreams) {
                if (stream != null)
                    stream.stop();
            }
        }
        if (getPort() != null)
            getPort().close();
        if (udpSession != null) {
            try {
                udpSession.disconnect(1000);
            } catch (IOException notConnected) {
            } finally {
                udpSession.terminate();
            }
        }
    }
}
