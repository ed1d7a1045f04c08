/*
 * Stand-in for the transfer agent (the mx server the transfer engine talks to), which cannot be
 * had. It speaks the protocol written down in PROTOCOL.md beside this file on one loopback port,
 * plain or TLS with an RSA key it generates at start, and keeps its files under a root folder.
 */
package com.talveno.stubs;

import com.talveno.interactivetransfer.engine.Stream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TransferAgent implements Closeable {
    private static final int CHUNK = 64 * 1024;

    private final File root;
    private final boolean tls;
    private final String user, password;
    private final long cutAfter;
    private final AtomicBoolean cut = new AtomicBoolean();
    private ServerSocket server;
    private Key privateKey;
    private Certificate certificate;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
    private final SecureRandom random = new SecureRandom();

    /**
     * @param root the folder the agent stores and serves files in
     * @param tls whether connections use TLS
     * @param user the user that may transfer, or null to accept anyone
     * @param password that user's password
     * @param cutAfter the data bytes after which the agent drops its first session's
     *            connections (once), 0 never
     */
    public TransferAgent(File root, boolean tls, String user, String password, long cutAfter) {
        this.root = root.getAbsoluteFile();
        this.tls = tls;
        this.user = user;
        this.password = password;
        this.cutAfter = cutAfter;
    }

    /**
     * Binds to 127.0.0.1 (port 0 picks a free one) and starts accepting.
     */
    public void start(int port) throws Exception {
        if (tls) {
            SSLContext context = SSLContext.getInstance("TLS");
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            char[] secret = generateKey(keys);
            context.init(keys.getKeyManagers(), null, null);
            server = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
            java.util.Arrays.fill(secret, ' ');
        } else {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        }
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    Thread t = new Thread(() -> handle(socket), "agent connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "agent acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * A fresh RSA key pair and self-signed certificate (CN=localhost, SAN localhost and 127.0.0.1)
     * made by the JDK's keytool into a temporary PKCS12 store that is deleted after loading.
     */
    private char[] generateKey(KeyManagerFactory keys) throws Exception {
        char[] secret = Long.toHexString(random.nextLong()).toCharArray();
        File dir = Files.createTempDirectory("agent-key").toFile();
        File store = new File(dir, "agent.p12");
        try {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "agent", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(secret), "-keypass", new String(secret)).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (!keytool.waitFor(60, TimeUnit.SECONDS) || keytool.exitValue() != 0)
                throw new IOException("keytool failed: " + output);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, secret);
            }
            privateKey = keyStore.getKey("agent", secret);
            certificate = keyStore.getCertificate("agent");
            keys.init(keyStore, secret);
            return secret;
        } finally {
            store.delete();
            dir.delete();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * The agent's certificate in PEM form, or null without TLS.
     */
    public String getCertificatePem() throws Exception {
        if (certificate == null)
            return null;
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets)
            socket.close();
    }

    /**
     * Every connection starts with HELLO; the first line from the client makes it a control
     * connection (TRANSFER) or a data connection (STREAM).
     */
    private void handle(Socket socket) {
        try {
            Connection connection = new Connection(socket);
            String key = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
            connection.send("HELLO 1 key=" + key);
            String first = connection.readLine();
            if (first == null)
                return;
            if (first.startsWith("TRANSFER")) {
                new Session(connection, key, first).run();
            } else if (first.startsWith("STREAM ")) {
                Map<String, String> words = words(first);
                Session session = sessions.get(words.get("session"));
                if (session == null) {
                    connection.send("ERROR No such session");
                    socket.close();
                    return;
                }
                session.addData(connection, Integer.parseInt(words.get("stream")));
            } else {
                connection.send("ERROR Unknown command");
                socket.close();
            }
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    static Map<String, String> words(String line) {
        Map<String, String> map = new HashMap<String, String>();
        String rest = line.trim();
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

    /** One socket: lines in, lines and binary elements out. */
    static class Connection {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
        }

        /** A line up to '\n', with 0xff kept as is; null at the end of the stream. */
        String readLine() throws IOException {
            java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != '\n') {
                if (b < 0)
                    return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
                line.write(b);
            }
            return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        }

        synchronized void send(String line) throws IOException {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** An agent message: key=value pairs each ended by 0xfe, then '\n'. */
        synchronized void message(String... pairs) throws IOException {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            for (String pair : pairs) {
                bytes.write(pair.getBytes(StandardCharsets.UTF_8));
                bytes.write(0xfe);
            }
            bytes.write('\n');
            out.write(bytes.toByteArray());
            out.flush();
        }

        synchronized void element(int type, int stream, byte[] payload, int length) throws IOException {
            ByteBuffer header = ByteBuffer.allocate(6).put((byte) type).put((byte) stream).putInt(length);
            out.write(header.array());
            out.write(payload, 0, length);
            out.flush();
        }
    }

    /** Used only to compute the engine's password encoding for a plain channel. */
    private static class PasswordCheck extends Stream {
        PasswordCheck() {
            super(null, ".stub");
        }

        String encode(String password, String key) {
            return pwdEncrypt(password, key);
        }
    }

    /** A file being uploaded: a partial file and its checkpoint beside the target. */
    class Upload {
        final File target, partial, checkpoint;
        final long size, mtime;
        final RandomAccessFile out;
        long received, expected, contiguous;
        final TreeMap<Long, Long> ahead = new TreeMap<Long, Long>();

        Upload(File target, long size, long mtime) throws IOException {
            this.target = target;
            this.size = size;
            this.mtime = mtime;
            partial = new File(target.getParentFile(), target.getName() + "#partial");
            checkpoint = new File(target.getParentFile(), target.getName() + "#chkpt");
            long offset = 0;
            if (partial.exists() && checkpoint.exists()) {
                try (BufferedReader in = new BufferedReader(new FileReader(checkpoint))) {
                    long position = Long.parseLong(in.readLine());
                    if (Long.parseLong(in.readLine()) == size && Long.parseLong(in.readLine()) == mtime && position <= partial.length())
                        offset = position;
                } catch (Exception corrupt) {
                    offset = 0;
                }
            }
            out = new RandomAccessFile(partial, "rw");
            out.setLength(offset);
            contiguous = offset;
            expected = size - offset;
        }

        synchronized void write(long offset, byte[] bytes) throws IOException {
            out.seek(offset);
            out.write(bytes);
            received += bytes.length;
            ahead.put(offset, offset + bytes.length);
            while (!ahead.isEmpty() && ahead.firstKey() <= contiguous)
                contiguous = Math.max(contiguous, ahead.pollFirstEntry().getValue());
            notifyAll();
        }

        synchronized boolean await(Session session) throws InterruptedException {
            long end = System.currentTimeMillis() + 60000;
            while (received < expected && !session.broken && System.currentTimeMillis() < end)
                wait(200);
            return received >= expected;
        }

        /** Keeps what arrived in order, for a later RESUME. */
        synchronized void keep() throws IOException {
            out.setLength(contiguous);
            out.close();
            try (PrintWriter writer = new PrintWriter(checkpoint)) {
                writer.println(contiguous);
                writer.println(size);
                writer.println(mtime);
            }
        }

        synchronized void finish() throws IOException {
            out.close();
            if (target.exists())
                target.delete();
            if (!partial.renameTo(target))
                throw new IOException("Cannot store " + target);
            checkpoint.delete();
            target.setLastModified(mtime);
        }
    }

    /** A transfer session: its control connection and its data connections. */
    class Session {
        final Connection control;
        final String key;
        final Map<String, String> request = new HashMap<String, String>();
        final String mode;
        final int streams;
        final String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        final Connection[] data;
        final long[] dataAmount, completeAmount;
        final Map<Integer, Upload> uploads = new ConcurrentHashMap<Integer, Upload>();
        final Map<Integer, File> downloads = new HashMap<Integer, File>();
        volatile boolean broken;
        volatile long throttle;
        long bytes, dataBytes;
        int files, next;

        Session(Connection control, String key, String first) {
            this.control = control;
            this.key = key;
            String[] lines = first.split("\u00ff");
            Map<String, String> head = words(new String(lines[0].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            for (int i = 1; i < lines.length; i++) {
                String line = new String(lines[i].getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                int eq = line.indexOf('=');
                if (eq > 0)
                    request.put(line.substring(0, eq), line.substring(eq + 1));
            }
            mode = head.get("mode");
            streams = Integer.parseInt(head.get("streams"));
            data = new Connection[streams];
            dataAmount = new long[streams];
            completeAmount = new long[streams];
            java.util.Arrays.fill(completeAmount, -1);
            throttle = Long.parseLong(request.getOrDefault("throttle", "0"));
        }

        String refusal() throws Exception {
            if (!"SEND".equals(mode) && !"RECEIVE".equals(mode))
                return "Unknown mode " + mode;
            if (streams < 1 || streams > 6)
                return "Unsupported number of streams " + streams;
            if (user == null)
                return null;
            String given = request.get("password");
            if (!user.equals(request.get("user")) || given == null)
                return "Authentication failed for user " + request.get("user");
            String clear;
            if (tls) {
                Cipher rsa = Cipher.getInstance("RSA");
                rsa.init(Cipher.DECRYPT_MODE, privateKey);
                clear = new String(rsa.doFinal(Base64.getDecoder().decode(given)), StandardCharsets.UTF_8);
                if (!clear.equals(password))
                    return "Authentication failed for user " + user;
            } else if (!given.equals(new PasswordCheck().encode(password, key))) {
                return "Authentication failed for user " + user;
            }
            return null;
        }

        void run() throws Exception {
            String refusal = refusal();
            if (refusal != null) {
                control.send("ERROR " + refusal);
                control.socket.close();
                return;
            }
            sessions.put(id, this);
            Thread heartbeat = null;
            try {
                control.send("OK session=" + id);
                control.message("type=status", "text=Session " + id + " accepted for " + mode);
                long interval = Long.parseLong(request.getOrDefault("statinterval", "1000"));
                if (interval > 0) {
                    heartbeat = new Thread(() -> {
                        try {
                            while (!broken) {
                                Thread.sleep(interval);
                                control.message("type=heartbeat");
                            }
                        } catch (Exception stop) {
                        }
                    }, "agent heartbeat");
                    heartbeat.setDaemon(true);
                    heartbeat.start();
                }
                String line;
                while ((line = control.readLine()) != null) {
                    if (!command(line.trim()))
                        break;
                }
            } catch (IOException lost) {
                // the client went away or the connection was cut
            } finally {
                broken = true;
                sessions.remove(id);
                for (Upload upload : uploads.values())
                    upload.keep();
                control.socket.close();
                for (Connection connection : data) {
                    if (connection != null)
                        connection.socket.close();
                }
                if (heartbeat != null)
                    heartbeat.interrupt();
            }
        }

        void addData(Connection connection, int stream) throws Exception {
            synchronized (this) {
                if (stream < 0 || stream >= streams || data[stream] != null) {
                    connection.send("ERROR Bad stream " + stream);
                    connection.socket.close();
                    return;
                }
                data[stream] = connection;
                connection.send("OK");
                notifyAll();
            }
            if ("SEND".equals(mode))
                readData(connection, stream);
        }

        private synchronized void awaitData() throws Exception {
            long end = System.currentTimeMillis() + 30000;
            for (int i = 0; i < streams; i++) {
                while (data[i] == null && System.currentTimeMillis() < end)
                    wait(100);
                if (data[i] == null)
                    throw new IOException("Data stream " + i + " missing");
            }
        }

        /** Uploads: FILE_DATA (type 0) pieces, then STREAM_COMPLETE (type 1). */
        void readData(Connection connection, int stream) {
            try {
                while (true) {
                    int type = connection.in.readUnsignedByte();
                    connection.in.readByte();
                    byte[] payload = new byte[connection.in.readInt()];
                    connection.in.readFully(payload);
                    if (type == 1) {
                        synchronized (this) {
                            completeAmount[stream] = Long.parseLong(new String(payload, StandardCharsets.UTF_8));
                            notifyAll();
                        }
                        return;
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(payload);
                    int seq = buffer.getInt();
                    long offset = buffer.getLong();
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    Upload upload = uploads.get(seq);
                    if (upload == null)
                        throw new IOException("Data for an unknown file " + seq);
                    upload.write(offset, bytes);
                    synchronized (this) {
                        dataAmount[stream] += bytes.length;
                    }
                    counted(bytes.length);
                }
            } catch (IOException e) {
                broken = true;
                try {
                    control.socket.close();
                } catch (IOException ignore) {
                }
            }
        }

        /** Counts data bytes; past cutAfter the agent drops its first such session. */
        synchronized void counted(long n) throws IOException {
            dataBytes += n;
            if (cutAfter > 0 && dataBytes >= cutAfter && cut.compareAndSet(false, true)) {
                broken = true;
                control.socket.close();
                for (Connection connection : data) {
                    if (connection != null)
                        connection.socket.close();
                }
                throw new IOException("Connection cut after " + dataBytes + " bytes");
            }
        }

        File base(boolean destination) throws IOException {
            File base = root;
            if (request.get("sandbox") != null)
                base = new File(base, request.get("sandbox"));
            if (destination && request.get("destination") != null)
                base = new File(base, request.get("destination").replaceFirst("^/+", ""));
            return inside(base);
        }

        File inside(File file) throws IOException {
            File canonical = file.getCanonicalFile();
            if (!canonical.toPath().startsWith(root.getCanonicalFile().toPath()))
                throw new IOException("Outside the root: " + file);
            return canonical;
        }

        boolean command(String line) throws Exception {
            Map<String, String> words = words(line);
            if (line.startsWith("FILE ")) {
                awaitData();
                String name = words.get("name");
                long size = Long.parseLong(words.get("size"));
                long mtime = Long.parseLong(words.get("mtime"));
                int seq = Integer.parseInt(words.get("seq"));
                if (name.startsWith("/") || name.contains("..") || name.contains("#")) {
                    control.send("DENY Invalid name " + name);
                    return true;
                }
                File target = inside(new File(base(true), name));
                if (target.isDirectory()) {
                    control.send("DENY A directory of that name exists");
                } else if (target.exists() && target.length() == size && target.lastModified() == mtime) {
                    control.send("SKIP");
                } else {
                    target.getParentFile().mkdirs();
                    Upload upload = new Upload(target, size, mtime);
                    uploads.put(seq, upload);
                    control.send(upload.contiguous > 0 ? "RESUME " + upload.contiguous : "SEND");
                }
            } else if (line.startsWith("DONE ")) {
                int seq = Integer.parseInt(words.get("seq"));
                Upload upload = uploads.get(seq);
                if (upload == null || !upload.await(this))
                    return false;
                uploads.remove(seq);
                upload.finish();
                files++;
                bytes += upload.received;
                control.send("STORED seq=" + seq);
                control.message("type=status", "text=Stored " + root.toPath().relativize(upload.target.toPath()));
            } else if (line.startsWith("GET ")) {
                awaitData();
                File entry = inside(new File(base(false), words.get("name").replaceFirst("^/+", "")));
                if (!entry.exists()) {
                    control.send("MISSING name=" + words.get("name"));
                    return true;
                }
                List<Path> found;
                try (java.util.stream.Stream<Path> walk = Files.walk(entry.toPath())) {
                    found = walk.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().contains("#"))
                            .sorted().collect(Collectors.toList());
                }
                StringBuilder list = new StringBuilder("LIST count=" + found.size());
                Path from = base(false).toPath();
                for (Path path : found) {
                    File file = path.toFile();
                    downloads.put(++next, file);
                    list.append("\nFILE seq=").append(next).append(" size=").append(file.length()).append(" mtime=")
                            .append(file.lastModified()).append(" name=").append(from.relativize(path).toString().replace('\\', '/'));
                }
                control.send(list.toString());
            } else if (line.startsWith("SEND ") || line.startsWith("RESUME ")) {
                int seq = Integer.parseInt(words.get("seq"));
                long offset = Long.parseLong(words.getOrDefault("offset", "0"));
                File file = downloads.get(seq);
                long sent = serve(seq, file, offset);
                files++;
                bytes += sent;
                control.send("DONE seq=" + seq + " bytes=" + sent);
            } else if (line.startsWith("SKIP")) {
                // nothing to send
            } else if (line.startsWith("THROTTLE ")) {
                throttle = Long.parseLong(line.substring(9).trim());
            } else if (line.equals("END")) {
                if ("SEND".equals(mode)) {
                    synchronized (this) {
                        long end = System.currentTimeMillis() + 30000;
                        for (int i = 0; i < streams; i++) {
                            while (completeAmount[i] < 0 && System.currentTimeMillis() < end)
                                wait(100);
                            if (completeAmount[i] != (int) dataAmount[i]) {
                                control.send("ERROR Stream " + i + " carried " + dataAmount[i] + " bytes, client says " + completeAmount[i]);
                                return false;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < streams; i++) {
                        byte[] amount = Long.toString((int) dataAmount[i]).getBytes(StandardCharsets.UTF_8);
                        data[i].element(1, i, amount, amount.length);
                    }
                }
                control.send("BYE files=" + files + " bytes=" + bytes);
                return false;
            } else {
                control.send("ERROR Unknown command " + line);
                return false;
            }
            return true;
        }

        /** Sends a file from the offset in pieces spread over the data connections. */
        long serve(int seq, File file, long offset) throws IOException, InterruptedException {
            long sent = 0;
            long start = System.currentTimeMillis();
            try (InputStream in = new FileInputStream(file)) {
                in.skip(offset);
                byte[] bytes = new byte[CHUNK];
                int n, stream = 0;
                long position = offset;
                while ((n = in.read(bytes)) > 0) {
                    ByteBuffer payload = ByteBuffer.allocate(12 + n).putInt(seq).putLong(position);
                    payload.put(bytes, 0, n);
                    data[stream].element(0, stream, payload.array(), payload.position());
                    dataAmount[stream] += n;
                    stream = (stream + 1) % streams;
                    position += n;
                    sent += n;
                    counted(n);
                    long limit = throttle;
                    if (limit > 1) {
                        long due = start + sent * 1000 / limit;
                        long wait = due - System.currentTimeMillis();
                        if (wait > 0)
                            Thread.sleep(wait);
                    }
                }
            }
            return sent;
        }
    }

    /**
     * java com.talveno.stubs.TransferAgent --root DIR [--port N] [--tls] [--user U --password P]
     * [--cert-out FILE] [--cut-after BYTES]
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--tls"))
                options.put("--tls", "true");
            else if (i + 1 < args.length)
                options.put(args[i], args[++i]);
        }
        if (!options.containsKey("--root")) {
            System.err.println("usage: TransferAgent --root DIR [--port N] [--tls] [--user U --password P] [--cert-out FILE] [--cut-after BYTES]");
            System.exit(2);
        }
        TransferAgent agent = new TransferAgent(new File(options.get("--root")), options.containsKey("--tls"),
                options.get("--user"), options.get("--password"), Long.parseLong(options.getOrDefault("--cut-after", "0")));
        agent.start(Integer.parseInt(options.getOrDefault("--port", "49221")));
        if (options.containsKey("--cert-out")) {
            String pem = agent.getCertificatePem();
            Files.writeString(new File(options.get("--cert-out")).toPath(), pem);
            // the same certificate as one settings line, for the engine's ca_certificate key
            Files.writeString(new File(options.get("--cert-out") + ".line").toPath(),
                    "com.talveno.interactivetransfer.engine.ca_certificate=" + pem.replace("\n", "\\n") + "\n");
        }
        System.out.println("Agent listening on 127.0.0.1:" + agent.getPort() + (agent.tls ? " (TLS)" : " (plain)")
                + ", root " + agent.root);
        System.out.flush();
        Thread.currentThread().join();
    }
}
