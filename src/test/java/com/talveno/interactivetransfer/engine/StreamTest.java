package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.udp.AcknowledgeFeedback;
import com.talveno.mobilize.ddsclient.connection.Port;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Stream's framing of control lines: multi-line commands and lines split across reads.
 */
@Timeout(10)
class StreamTest {

    /** A Port that hands out the given pieces, one per read, and keeps what is written. */
    static class PiecePort extends Port {
        final LinkedList<byte[]> pieces = new LinkedList<byte[]>();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();

        PiecePort(byte[]... pieces) {
            super("");
            for (byte[] piece : pieces)
                this.pieces.add(piece);
        }

        protected int readImpl(ByteBuffer buffer) {
            if (pieces.isEmpty())
                return -1;
            byte[] piece = pieces.removeFirst();
            buffer.put(piece);
            return piece.length;
        }

        protected int writeImpl(ByteBuffer buffer, AcknowledgeFeedback feedback) {
            int n = buffer.remaining();
            while (buffer.hasRemaining())
                written.write(buffer.get());
            return n;
        }

        protected void closeImpl() {
        }

        protected void wakeupImpl() {
        }

        protected InetAddress getLocalInetAddressImpl() {
            return null;
        }
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void multiLineCommandSeparatesEveryLine() throws Exception {
        PiecePort port = new PiecePort();
        new Stream(port, "") {}.sendMsgln("TRANSFER mode=SEND\nuser=u\npassword=p");
        assertEquals("TRANSFER mode=SEND\u00ffuser=u\u00ffpassword=p\n", port.written.toString(StandardCharsets.ISO_8859_1));
    }

    @Test
    void linesAndMessagesSplitAcrossReadsArriveWhole() throws Exception {
        PiecePort port = new PiecePort(bytes("HEL"), bytes("LO 1 key=k\nOK ses"), bytes("sion=1\ntype=sta"),
                bytes("tus\u00fetext=hi\u00fe\nSTORED seq=1\n"));
        List<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();
        Stream stream = new Stream(port, "") {
            protected void handleMessage(HashMap<String, String> props) {
                messages.add(props);
            }
        };
        assertEquals("HELLO 1 key=k\n", stream.read(0));
        assertEquals("OK session=1\n", stream.read(0));
        assertEquals("STORED seq=1\n", stream.read(0));
        assertEquals(1, messages.size());
        assertEquals("hi", messages.get(0).get("text"));
    }
}
