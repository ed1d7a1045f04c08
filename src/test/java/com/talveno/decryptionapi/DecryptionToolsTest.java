package com.talveno.decryptionapi;

import static com.talveno.interactivetransfer.Gui.all;
import static com.talveno.interactivetransfer.Gui.button;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talveno.stubs.AppletHost;

class DecryptionToolsTest
{
    @TempDir
    Path dir;

    /** Runs a main class in a child JVM; returns exit code, then stdout+stderr. */
    static Object[] run(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "process hung");
        return new Object[] { p.exitValue(), new String(p.getInputStream().readAllBytes()) };
    }

    @Test
    void consoleDecryptsKnownAnswerInPlace() throws Exception
    {
        Path file = dir.resolve("hello.enc");
        Files.write(file, new byte[] { 0x5a, 0x32, (byte) 0xc3, 0x76, 0x3d });
        Object[] r = run(DecryptionConsoleApplication.class.getName(), file.toString(), "secret");
        assertEquals(0, r[0]);
        assertEquals("hello", Files.readString(file));
        assertTrue(((String) r[1]).contains("100% complete"));
    }

    @Test
    void consoleErrorPaths() throws Exception
    {
        Object[] usage = run(DecryptionConsoleApplication.class.getName(), "only-one");
        assertEquals(1, usage[0]);
        assertTrue(((String) usage[1]).contains("Usage"));

        Object[] missing = run(DecryptionConsoleApplication.class.getName(), dir.resolve("nosuch").toString(), "secret");
        assertEquals(255, missing[0]);
        assertTrue(((String) missing[1]).contains("Could not decrypt file:"));
    }

    @Test
    void decryptsWithSmallHeap() throws Exception
    {
        byte[] data = new byte[3 * 1024 * 1024 + 7];
        new Random(1).nextBytes(data);
        Path file = dir.resolve("big");
        Files.write(file, data);
        PassPhrase.encrypt(file.toString(), "pass", null);
        Object[] r = run("-Xmx32m", DecryptionConsoleApplication.class.getName(), file.toString(), "pass");
        assertEquals(0, r[0]);
        assertArrayEquals(data, Files.readAllBytes(file));
    }

    /** Fills file and pass phrase (text fields in add order), presses Decrypt, waits for the plain text and a full bar. */
    static void decryptThrough(Container ui, File file, int fileField, int passField) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = all(ui, JTextField.class);
            fields.get(fileField).setText(file.getPath());
            fields.get(passField).setText("secret");
            button(ui, "Decrypt").doClick();
        });
        JProgressBar bar = all(ui, JProgressBar.class).get(0);
        long end = System.currentTimeMillis() + 20000;
        while ((bar.getValue() < 100 || !"hello".equals(Files.readString(file.toPath()))) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals("hello", Files.readString(file.toPath()));
        assertEquals(100, bar.getValue());
    }

    File encryptedHello() throws Exception
    {
        Path file = dir.resolve("hello.enc");
        Files.write(file, "hello".getBytes(StandardCharsets.US_ASCII));
        PassPhrase.encrypt(file.toString(), "secret", null);
        return file.toFile();
    }

    @Test
    void windowDecrypts() throws Exception
    {
        File file = encryptedHello();
        DecryptionApplication.main(new String[0]);
        Frame frame = null;
        for (Frame f : Frame.getFrames())
            if ("Example Pass Phrase Decryptor".equals(f.getTitle()) && f.isVisible())
                frame = f;
        try
        {
            decryptThrough(frame, file, 1, 0);
        }
        finally
        {
            frame.dispose();
        }
    }

    @Test
    void appletDecryptsInHost() throws Exception
    {
        File file = encryptedHello();
        AppletHost host = new AppletHost(new String[0]);
        java.applet.Applet applet = host.open(DecryptionApplet.class.getName());
        try
        {
            assertTrue(applet.getPreferredSize().height > 50, "applet laid out");
            decryptThrough(applet, file, 0, 1);
        }
        finally
        {
            SwingUtilities.invokeAndWait(host::close);
        }
    }
}
