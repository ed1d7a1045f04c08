/*
 * Tests TransferApplet inside AppletHost, sending to a TransferAgent started fresh for each test
 * on the port that start(0) gives it. The applet reports to its page by printing, so start
 * replaces System.out with a stream that both echoes to the real output and appends to page. The
 * tests then wait for the expected "JS eval:" lines with Gui.await. Each test opens the applet
 * with its parameters, drives it or its settings dialog through Gui, waits for the callback text
 * and then checks the bytes that arrived under the agent's directory. stop disposes every window,
 * restores System.out, closes the agent and waits for the applet's thread to end, so the next test
 * starts clean.
 */
package com.talveno.interactivetransfer;

import static com.talveno.interactivetransfer.Gui.all;
import static com.talveno.interactivetransfer.Gui.await;
import static com.talveno.interactivetransfer.Gui.click;
import static com.talveno.interactivetransfer.Gui.dialog;
import static com.talveno.interactivetransfer.Gui.edt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.talveno.stubs.AppletHost;
import com.talveno.stubs.TransferAgent;

/** The applet's jobs in the applet host (transfer from its parameters or its settings dialog, the page's callbacks), against the transfer-agent stand-in; the page stand-in prints what it receives. */
@Timeout(90)
class TransferAppletTest
{
    /**
     * A new directory for each test; it holds both the source files and the agent's "agent" root,
     * where received files land.
     */
    @TempDir
    Path dir;
    TransferAgent agent;
    AppletHost host;
    PrintStream out;
    /**
     * A StringBuffer, whose methods are synchronized, so whichever thread prints can append while
     * the test thread reads it in received.
     */
    final StringBuffer page = new StringBuffer();

    @BeforeEach
    void start() throws Exception
    {
        agent = new TransferAgent(dir.resolve("agent").toFile(), false, null, null, 0);
        // With 0 here, the port is read back later through getPort for the url_list parameter.
        agent.start(0);
        // The real stream is kept so the replacement can still echo to it and stop can put it
        // back.
        out = System.out;
        // Autoflush is on, so each println reaches page straight away rather than sitting in a
        // buffer while await polls.
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                // Single bytes go through the array form, so each write both echoes and records.
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] b, int off, int len)
            {
                out.write(b, off, len);
                page.append(new String(b, off, len));
            }
        }, true));
    }

    @AfterEach
    void stop() throws Exception
    {
        // Closing runs on the event thread; host or its frame is still null if a test failed
        // before open finished.
        edt(() -> {
            if (host != null && host.frame != null)
                host.close();
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
        System.setOut(out);
        agent.close();
        // Waits for the applet's "Applet Main UI" thread to end, so a later test does not see its
        // leftovers.
        await("the applet's thread ended", 10000, () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("Applet Main UI")));
    }

    File file(String name, int size) throws Exception
    {
        byte[] data = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes.
        new Random(size).nextBytes(data);
        return Files.write(dir.resolve(name), data).toFile();
    }

    /** Opens the applet with the stand-in as its URL, sending, and these further parameters. */
    Container open(String... parameters) throws Exception
    {
        List<String> args = new ArrayList<>(List.of("mode=SEND", "url_list=plain://127.0.0.1:" + agent.getPort() + "/", "onComplete=complete('%status%')"));
        args.addAll(Arrays.asList(parameters));
        host = new AppletHost(args.toArray(new String[0]));
        host.open(TransferApplet.class.getName());
        return host.frame;
    }

    boolean received(String script)
    {
        // The script must end a printed line, so a match on a mere prefix of a longer script is
        // not taken.
        return page.toString().contains("JS eval: " + script + System.lineSeparator());
    }

    @Test
    void completeParametersTransferAtOnceAndTellThePage() throws Exception
    {
        File a = file("a.bin", 200000), b = file("b.txt", 6);
        // Two files in one parameter, separated by a newline, with callbacks for the connection
        // and for each file.
        Container frame = open("files=" + a + "\n" + b, "onConnection=connection('%status%')", "onFile=file('%name%',%size%,'%state%')");
        await("onComplete", 30000, () -> received("complete('SUCCESSFUL')"));
        assertTrue(received("connection('CONNECTED')"));
        assertTrue(received("file('" + a + "',200000,'TRANSFERRED')"));
        assertTrue(received("file('" + b + "',6,'TRANSFERRED')"));
        assertTrue(page.toString().contains("JS setMember: document.bgColor=#"), "the page colours");
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(dir.resolve("agent/a.bin")));
        // The bar is read on the event thread and polled, since it may reach 10000 only after
        // onComplete has been printed.
        await("the full bar", 5000, () -> edt(() -> all(frame, JProgressBar.class).get(0).getValue()) == 10000);
    }

    @Test
    void incompleteParametersAskAndThenTransfer() throws Exception
    {
        File a = file("a.bin", 1000);
        open();
        Window settings = dialog("Transfer Settings");
        // Gui.type fires focusLost, which is when the field stores its value.
        Gui.type(settings, "File(s) to Transfer", a.toString());
        click(settings, "Transfer ...");
        await("onComplete", 30000, () -> received("complete('SUCCESSFUL')"));
        assertEquals(1000, dir.resolve("agent/a.bin").toFile().length());
    }

    @Test
    void closingTheSettingsEndsTheAppletAndRunsOnClose() throws Exception
    {
        open("onClose=closed()");
        click(dialog("Transfer Settings"), "Close");
        await("onClose", 10000, () -> received("closed()"));
        // Closing must not start a transfer.
        assertFalse(received("complete('SUCCESSFUL')"));
    }
}
