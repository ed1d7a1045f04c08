package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.elements.DataElement;
import com.talveno.interactivetransfer.engine.elements.FileData;
import com.talveno.interactivetransfer.engine.elements.StreamComplete;
import com.talveno.interactivetransfer.engine.udp.AcknowledgeFeedback;
import com.talveno.mobilize.ddsclient.connection.Port;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * One data connection of an mx transfer. When sending it takes file pieces from the control
 * stream's queue and writes them; when receiving it reads pieces and hands them to the control
 * stream. Either way it ends with a StreamComplete that gives the file bytes carried.
 */
public class DataStream extends Stream implements Runnable {

    /**
     * A data connection failed or broke the protocol.
     */
    public static class StreamException extends IOException {

        private static final long serialVersionUID = 0L;

        public StreamException(String reason) {
            super(reason);
        }

        public StreamException(String reason, Throwable cause) {
            super(reason, cause);
        }
    }

    /**
     * A file piece waiting to be sent, with the file it belongs to; a piece without a file ends
     * the stream.
     */
    static class Piece {
        final FileTransfer ft;
        final FileData data;

        Piece(FileTransfer ft, FileData data) {
            this.ft = ft;
            this.data = data;
        }
    }

    static final Piece END = new Piece(null, null);

    private ControlStream control;
    private TransferEngine engine;
    private byte streamId;
    private BlockingQueue<Piece> queue;
    private long amount;
    private Thread thread;

    /**
     * @param queue the pieces to send, or null to receive
     */
    DataStream(ControlStream control, TransferEngine engine, Port port, byte streamId, BlockingQueue<Piece> queue) {
        super(port, engine.getLogInstance());
        this.control = control;
        this.engine = engine;
        this.streamId = streamId;
        this.queue = queue;
    }

    /**
     * Joins the stream to the agent's session, then starts its thread.
     */
    void open(String sessionId) throws Exception {
        String hello = read(30000);
        if (hello == null || !hello.startsWith("HELLO"))
            throw new UnexpectedResponseException(String.valueOf(hello), "HELLO");
        println("STREAM session=" + sessionId + " stream=" + streamId);
        expect("OK\\s*");
        thread = new Thread(this, "Data stream " + streamId);
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        try {
            if (queue != null)
                send();
            else
                receive();
        } catch (Exception e) {
            if (!isShutdown())
                control.dataStreamFailed(e instanceof StreamException ? (StreamException) e
                        : new StreamException("Data stream " + streamId + " failed: " + e.getMessage(), e));
        }
    }

    private void send() throws Exception {
        while (true) {
            Piece piece = queue.poll(200, TimeUnit.MILLISECONDS);
            if (isShutdown())
                return;
            if (piece == null)
                continue;
            if (piece == END)
                break;
            final FileTransfer ft = piece.ft;
            final int sequence = ft.getSequence();
            piece.data.write(this, new AcknowledgeFeedback() {
                public int getSendNumber() {
                    return sequence;
                }

                public void acknowledged(int packetId, int amountSent) {
                    engine.fileProgress(ft, amountSent - FileData.OVERHEAD);
                }
            });
            amount += piece.data.getBytes().remaining();
        }
        StreamComplete.write(this, streamId, (int) amount);
        if (logger.isLoggable(Level.FINE))
            logger.fine("Data stream " + streamId + " sent " + amount + " bytes");
    }

    private void receive() throws Exception {
        while (true) {
            DataElement element = DataElement.read(this);
            if (element instanceof StreamComplete) {
                int sent = ((StreamComplete) element).getAmountSent();
                if (sent != (int) amount)
                    throw new StreamException("Data stream " + streamId + " received " + amount + " bytes, agent sent " + sent);
                control.dataStreamComplete();
                return;
            }
            FileData data = (FileData) element;
            amount += data.getBytes().remaining();
            control.received(data);
        }
    }

    /**
     * Waits for the stream's thread to end.
     */
    void join(long timeout) throws InterruptedException {
        if (thread != null)
            thread.join(timeout);
    }

    /**
     * Stops the stream and closes its connection.
     */
    void stop() {
        shutdownStream();
        wakeup();
        try {
            getPort().close();
        } catch (IOException ignore) {
        }
    }
}
