package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.udp.AcknowledgeFeedback;
import com.talveno.mobilize.ddsclient.connection.Base64;
import com.talveno.mobilize.ddsclient.connection.Port;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.SSLEngine;

/**
 * The base class for interactive streams.
 * 
 */
public class Stream {

    /**
     * TransferExceptions for serious errors within the interactive protocol.
     * 
     */
    public static class TransferException extends com.talveno.interactivetransfer.engine.exceptions.TransferException {

        private static final long serialVersionUID = 0L;

        private String reason;

        public TransferException(String reason) {
            super(reason);
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "Transfer error: " + reason;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }

    /**
     * TransferWarning exceptions for minor, transient errors within the interactive protocol.
     * 
     */
    public static class TransferWarning extends com.talveno.interactivetransfer.engine.exceptions.TransferWarning {

        private static final long serialVersionUID = 0L;

        private String reason;

        public TransferWarning(String reason) {
            super(reason);
            this.reason = reason;
        }

        @Override
        public String toString() {
            return "Transfer warning: " + reason;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }

    /**
     * Signals the use of an unexpected value in the protocol.
     * 
     */
    public static class UnexpectedResponseException extends IOException {

        private static final long serialVersionUID = 0L;

        private String actual;
        private String expected;

        public UnexpectedResponseException(String actual, String expected) {
            super(actual);
            this.actual = actual;
            this.expected = expected;
        }

        public UnexpectedResponseException(String actual) {
            this(actual, "");
        }

        public UnexpectedResponseException() {
            this("Unexpected response", "");
        }

        @Override
        public String toString() {
            return "Unexpected response [" + actual + "], expected [" + expected + "]";
        }

        public String getActual() {
            return actual;
        }

        public void setActual(String actual) {
            this.actual = actual;
        }

        public String getExpected() {
            return expected;
        }

        public void setExpected(String expected) {
            this.expected = expected;
        }
    }

    private Port port;

    private ByteBuffer in;

    private ByteBuffer out;

    private CharsetEncoder encode;

    private CharsetDecoder decode;

    private Queue<String> msgQueue;

    private boolean finished;

    private boolean shutdown;
    private boolean timedout;
    /**
     * The input buffer ends in part of a line; the next read appends to it.
     */
    private boolean partial;

    protected Logger logger;
    protected String logInstance;

    /**
     * Returns the whole contents of the input buffer for this stream.
     * 
     * @return the whole contents of the input buffer
     * @throws IOException
     *             if there is an I/O error
     * @throws InterruptedException
     *             if the stream has been shut down
     */
    public ByteBuffer get() throws IOException, InterruptedException, TransferException {
        return get(0);
    }

    /**
     * Returns the specified number of bytes from the input buffer for this stream. If the number of bytes requested is not
     * positive or not less than the number remaining in the buffer then the whole buffer is returned.
     * 
     * @param length
     *            the number of bytes to return from the input buffer
     * @return the requested number of bytes from the input buffer
     * @throws IOException
     *             if there is an I/O error
     * @throws InterruptedException
     *             if the stream has been shut down
     */
    public ByteBuffer get(int length) throws IOException, InterruptedException, TransferException {

    	if (shutdown)
    		throw new InterruptedException("Stream has been aborted");
    	
        if (!in.hasRemaining() || partial) {
            if (partial)
                in.compact();
            else
                in.clear();
            partial = false;
            if (port.read(in) < 0) {
                throw new IOException("End of stream");
            }
            in.flip();
        }
        if (length > 0 && length < in.remaining()) {
            byte[] bytes = new byte[length];
            in.get(bytes);
            return ByteBuffer.wrap(bytes);
        }
        else {
            return in;
        }
    }

    /**
     * Puts a block of data into the output buffer for the port.
     * 
     * @param buf
     *            the buffer
     * @throws Exception
     *             on any error
     */
    public void put(ByteBuffer buf) throws Exception {
        put(buf, null);
    }

    /**
     * Puts a block of data into the output buffer for the port.
     * 
     * @param buf
     *            the buffer
     * @throws Exception
     *             on any error
     */
    public void put(ByteBuffer buf, AcknowledgeFeedback feedback) throws Exception {
        port.write(buf, feedback);
    }

    public void shutdownStream() {
    	shutdown = true;
    }
    
    public boolean isShutdown() {
    	return shutdown;
    }
    
    public void wakeup() {
    	port.wakeup();
    }
    
    public String getLogInstance() { return logInstance; }

    protected Stream(Port port, String logInstance) {
    	this.logInstance = logInstance;
        this.port = port;
        logger = Logger.getLogger(this.getClass().getPackage().getName() + logInstance + "." + this.getClass().getSimpleName());
        in = ByteBuffer.wrap(new byte[32768]);
        out = ByteBuffer.wrap(new byte[32768]);
        in.flip();
        Charset charset = Charset.forName("utf8");
        encode = charset.newEncoder();
        decode = charset.newDecoder();
        decode.onMalformedInput(CodingErrorAction.IGNORE);
        decode.onUnmappableCharacter(CodingErrorAction.IGNORE);
        msgQueue = new LinkedList<String>();
    }

    private static byte[] sboxOdd = {12, 15, 7, 10, 14, 13, 11, 0, 2, 6, 3, 1, 9, 4, 5, 8};
    private static byte[] sboxLow = {7, 2, 14, 9, 3, 11, 0, 4, 12, 13, 1, 10, 6, 15, 8, 5};
    private static byte[] outBitIndex = {5, 3, 2, 6, 7, 4, 1, 0};
    private static byte[] permute = {1, 0, 4, 7, 6, 3, 5, 2};

    /**
     * Encrypts the first length bytes of data in place, in blocks of 16 bytes, using key.
     * Returns the number of bytes processed.
     */
    private int encrypt(byte[] data, byte[] key, int length) {

        int processed = 0;
        for (int block = 0; block < length; block += 16) {
            processed += 16;
            int keyIndex = 0;
            for (int round = 0; round < 16; round++) {
                // alternate between the two halves of the block
                int src = round % 2 * 8 + block;
                int dst = (round + 1) % 2 * 8 + block;
                byte switchByte = key[keyIndex];
                int bit = 0;
                while (bit < 8) {
                    int ch;

                    // S-box transformations
                    if ((switchByte << bit & 0x80) != 0) {
                        ch = (sboxLow[data[src] >> 4 & 0xf] | sboxOdd[data[src] & 0xf] << 4) ^ key[keyIndex];
                    } else {
                        ch = (sboxOdd[data[src] >> 4 & 0xf] << 4 | sboxLow[data[src] & 0xf]) ^ key[keyIndex];
                    }

                    for (int n = 0; n < 8; n++) {
                        if (bit + n < 8) {
                            data[dst + n] ^= (ch >> permute[n] & 1) << outBitIndex[n];
                        } else {
                            data[dst + n - 8] ^= (ch >> permute[n] & 1) << outBitIndex[n];
                        }
                    }
                    if (++keyIndex > 15) {
                        keyIndex = 0;
                    }
                    bit++;
                    src++;
                    dst++;
                }
                if (--keyIndex < 0) {
                    keyIndex = 15;
                }
            }
        }
        return processed;
    }

    /**
     * This method returns the said password, encrypted
     *
     * @param password -
     *                 the non-encrypted password
     * @param key -
     *                 the corresponding key
     * @return the encrypted password
     */
    protected String pwdEncrypt(String password, String key) {

        byte encrypted_password[] = new byte[16];
        byte string_password[] = new byte[32];
        byte tmp_password[] = new byte[16];
        int i;
        int pl = password.length();
        char pc[] = password.toCharArray();

        for (i = 0; i < 16; i++)
            if (i < pl)
                encrypted_password[i] = (byte) pc[i];
            else
                encrypted_password[i] = ' ';

        int kl = key.length();
        char kc[] = key.toCharArray();
        for (i = 0; i < 16; i++)
            if (i < kl)
                tmp_password[i] = (byte) kc[i];
            else
                tmp_password[i] = ' ';

        encrypt(encrypted_password, tmp_password, 16);
        // convert the char array to internet string form
        for (i = 0; i < 16; i++) {
            string_password[2 * i] = (byte) (((encrypted_password[i] >> 4) & 0xf) + 'a');
            string_password[2 * i + 1] = (byte) ((encrypted_password[i] & 0xf) + 'k');
        }
        return new String(string_password);
    }

    /**
     * Returns the password encrypted with the given key.
     *
     * @return the encrypted password
     */
    protected String getUserData(char[] password, String appKey) throws IOException {
        return pwdEncrypt(new String(password), appKey);
    }

    protected String getUserData(char[] password) throws IOException {
        SSLEngine engine = port.getSSLEngine();
        if (engine == null) {
            throw new IOException("Unable to encrypt password on unsecured channel.");
        }
        byte[] buffer = encode.encode(CharBuffer.wrap(password)).array();
        java.security.cert.X509Certificate[] certificates =
            (java.security.cert.X509Certificate[]) engine.getSession().getPeerCertificates();
        PublicKey key = certificates[0].getPublicKey();
        byte[] encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encrypted = cipher.doFinal(buffer);
        }
        catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.severe(e.toString());
            }
        }
        return Base64.encode(encrypted);
    }

    /**
     * Returns the port.
     * 
     * @return the port
     */
    protected Port getPort() {
        return port;
    }

    /**
     * Sets the port.
     * 
     * @param port
     *            the port
     */
    protected void setPort(Port port) {
        this.port = port;
    }

    /**
     * Sets the finished state to true and wakes up the stream so it can resume as necessary.
     */
    public synchronized void finish() {
        finished = true;
        wakeup();
    }

    /**
     * Returns the value of the finished state, true if the stream is finished, false otherwise.
     * 
     * @return the value of the finished state, true if the stream is finished, false otherwise
     */
    public synchronized boolean isFinished() {
        return finished;
    }

    protected String read() throws Exception {
        return read(60000);
    }

    protected String read(long timeout) throws Exception {
        while (msgQueue.peek() == null) {

            Timer timer = null;

            if (timeout > 0) {
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        timedout = true;

                        if (logger.isLoggable(Level.FINER)) logger.finer(" Waking up [" + port + "]");
                        port.wakeup();
                    }
                }, timeout);
            }

            try {
                in = get();
            } catch (InterruptedException ex) {
                if (timedout)
                    throw new IOException("Timeout waiting for a response");
                else
                    return null;
            } finally {
                if (timer != null) {
                    timer.cancel();
                }
            }

            in.mark();
            String inStr = decode.decode(in).toString();
            in.reset();

            // check if a newline termination present
            if (inStr.indexOf('\n') == -1) {
                partial = true; // keep the bytes and read the rest of the line
                continue;
            }

            // a 0xff or 0xfe byte anywhere in the buffer marks special messages
            boolean gotSpecial = false;
            while (in.hasRemaining() && !gotSpecial) {
                byte b = in.get();
                gotSpecial = b == (byte) 0xff || b == (byte) 0xfe;
            }

            if (gotSpecial) {
                in.reset();
                while (in.hasRemaining()) {

                    // find termination of a message (kv pair + terminator char)
                    int inx = 0;
                    boolean gotWrapped = false;
                    byte bt = 0;
                    in.mark();

                    // scan up to the next newline; a 0xfe byte marks a wrapped key=value message
                    while (in.hasRemaining()) {
                        bt = in.get();
                        if (bt == '\n') {
                            break;
                        }
                        if (bt == (byte) 0xfe) {
                            gotWrapped = true;
                        }
                        inx++;
                    }

                    if (!in.hasRemaining() && bt != '\n') {
                        in.reset(); // keep the part of the line for the next read
                        partial = true;
                        break;
                    }

                    in.reset();
                    byte[] bytes = new byte[inx];
                    in.get(bytes, 0, inx);
                    in.get(); // consume the \n
                    if (gotWrapped)
                        unwrapMessage(bytes);
                    else {
                        String message = new String(bytes, "UTF-8");
                        msgQueue.add(message + "\n"); // add back the newline
                    }
                }
            } else {
                // whole lines only: the bytes after the last newline wait for the rest of their line
                for (String message : inStr.substring(0, inStr.lastIndexOf('\n')).split("\n", -1))
                    msgQueue.add(message + "\n"); // add back the newline
                int last = in.limit() - 1;
                while (in.get(last) != '\n')
                    last--;
                in.position(last + 1);
                partial = in.hasRemaining();
            }
        }

        String rs = msgQueue.remove();

        if (logger.isLoggable(Level.FINER))
            logger.finer(Thread.currentThread().getName() + " [" + port + "] CMD READ --> " + rs);

        return rs;
    }

    /*
     * Override in derived class
     */
    protected void handleMessage(HashMap<String, String> props) throws Exception {

        StringBuffer sb = new StringBuffer();
        for(String key : props.keySet()) {
            sb.append(" \"" + key + "=" + props.get(key) + "\"");
        }

        if (logger.isLoggable(Level.FINER))
            logger.finer(Thread.currentThread().getName() + " [" + port + "] READ --> " + sb);
    }

    protected void unwrapMessage(byte[] buffer) throws Exception {

        // find keys
        HashMap<String, String> messageSets = new HashMap<String, String>();
        for (int i = 0; i < buffer.length; i++) {
            int inx = 0;
            while (buffer[i] != (byte) 0xfe) {
                i++;
                inx++;
            }
            byte[] bytes = new byte[inx];
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            buf.put(buffer, (i - inx), inx);
            buf.flip();
            buf.limit(inx);
            String kvStr = new String(bytes, "UTF-8");
            int ind = kvStr.indexOf("=");
            if (ind >= 0) {
                String key = kvStr.substring(0, ind);
                String val = kvStr.substring(ind + 1);
                messageSets.put(key, val);
            }
        }
        handleMessage(messageSets);
    }

    protected void expect(String pattern) throws Exception {
        String message = read();
        if (logger.isLoggable(Level.FINE)) {
            logger.finer(Thread.currentThread().getName() + " [" + port + "] Looking for " + pattern + " got "
                    + message);
        }
        if (!Pattern.matches(pattern, message)) {
            throw new UnexpectedResponseException(message, pattern);
        }
    }

    protected void print(String message) throws Exception {
        if (message.indexOf("password=") >= 0) {
            String out = message.replaceAll("password=.*$", "password=********");
            if (logger.isLoggable(Level.FINER))
                logger.finer(Thread.currentThread().getName() + " [" + port + "] WRITE -->" + out);
        } else {
            if (logger.isLoggable(Level.FINER))
                logger.finer(Thread.currentThread().getName() + " [" + port + "] WRITE -->" + message);
        }
        out.clear();
        out.put(message.getBytes("UTF-8"));
        out.flip();
        port.write(out);
    }

    protected void println(String message) throws Exception {
        print(message + '\n');
    }

    protected void sendMsgln(String command) throws Exception {

        StringBuffer sb = new StringBuffer();
        out.clear();
        String [] s = command.split("\n");
        boolean gotOne = true;
        for(String cmd : s) {
            if(!gotOne) {
                out.put((byte)0xff);
                sb.append("<nl>");
            }
            out.put(cmd.getBytes("UTF-8"));
            sb.append(cmd);
            gotOne = false;
        }
        out.put((byte)0x0a);

        out.flip();
        port.write(out);

        if (logger.isLoggable(Level.FINER))
            logger.finer(Thread.currentThread().getName() + " [" + port + "] WRITE -->" + sb);
    }
}
