/*
 * Checks the pass-phrase decryption tools from the outside: the console application in a child JVM
 * through its exit status and output, PassPhrase directly for key rules, file handles and failed
 * in-place replacement, and the window and applet through their Swing components. Each test works
 * in a fresh temporary directory, which openFiles also uses to find descriptors this JVM still
 * holds. Some tests depend on Linux tools and files (/proc/self/fd, chattr, mkfifo); the chattr
 * test is skipped when the flag cannot be set.
 */
package com.talveno.decryptionapi;

import static com.talveno.interactivetransfer.Gui.all;
import static com.talveno.interactivetransfer.Gui.button;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talveno.stubs.AppletHost;

class DecryptionToolsTest
{
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /** Runs a main class in a child JVM; returns exit code, then stdout+stderr. */
    static Object[] run(String... args) throws Exception
    {
        // Starts the child with this JVM's java binary and class path, so it finds the same
        // classes; JVM options and the main class follow in args.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(args));
        // stderr is merged into stdout, so the single read returns both streams.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // A child still running after 60 s fails the test instead of blocking it.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "process hung");
        return new Object[] { p.exitValue(), new String(p.getInputStream().readAllBytes()) };
    }

    @Test
    void consoleDecryptsKnownAnswerInPlace() throws Exception
    {
        Path file = dir.resolve("hello.enc");
        // Fixed cipher text whose expected plain text, under pass phrase secret, is the one the
        // assertion below checks.
        Files.write(file, new byte[] { 0x5a, 0x32, (byte) 0xc3, 0x76, 0x3d });
        // With only a file and a pass phrase, the console application decrypts the file in place.
        Object[] r = run(DecryptionConsoleApplication.class.getName(), file.toString(), "secret");
        assertEquals(0, r[0]);
        assertEquals("hello", Files.readString(file));
        assertTrue(((String) r[1]).contains("100% complete"));
    }

    @Test
    void consoleErrorPaths() throws Exception
    {
        // A single argument must give exit status 1 and the usage text.
        Object[] usage = run(DecryptionConsoleApplication.class.getName(), "only-one");
        assertEquals(1, usage[0]);
        assertTrue(((String) usage[1]).contains("Usage"));

        // A missing input file must give exit status 255 and the failure message.
        Object[] missing = run(DecryptionConsoleApplication.class.getName(), dir.resolve("nosuch").toString(), "secret");
        assertEquals(255, missing[0]);
        assertTrue(((String) missing[1]).contains("Could not decrypt file:"));
    }

    @Test
    void passPhraseKeys() throws Exception
    {
        Path file = dir.resolve("plain");
        Files.writeString(file, "hello");
        // An empty pass phrase is refused with InvalidKeyException by both directions.
        assertThrows(InvalidKeyException.class, () -> PassPhrase.encrypt(file.toString(), ""));
        assertThrows(InvalidKeyException.class, () -> PassPhrase.decrypt(file.toString(), ""));
        // Two-argument encrypt writes next to the input with .enc appended, which the decrypt call
        // then reads; the non-ASCII pass phrase has to round-trip.
        PassPhrase.encrypt(file.toString(), "p\u00e4sswort");
        PassPhrase.decrypt(file + ".enc", file + ".dec", "p\u00e4sswort", null);
        assertEquals("hello", Files.readString(dir.resolve("plain.dec")));
    }

    /** Files under dir that this JVM holds open. */
    List<Path> openFiles() throws Exception
    {
        List<Path> open = new ArrayList<>();
        // On Linux, each entry here is a symbolic link to a file this process holds open.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd")))
        {
            for (Path fd : fds)
            {
                try
                {
                    Path target = Files.readSymbolicLink(fd);
                    // Compared against the real path, because the link targets are real paths and
                    // the temporary directory may lie behind a symbolic link.
                    if (target.startsWith(dir.toRealPath()))
                        open.add(target);
                }
                catch (IOException gone)
                {
                }
            }
        }
        return open;
    }

    @Test
    void closesItsFiles() throws Exception
    {
        Path plain = dir.resolve("plain");
        Files.writeString(plain, "hello");
        String enc = dir.resolve("plain.x").toString();
        PassPhrase.encrypt(plain.toString(), enc, "secret", null);
        PassPhrase.decrypt(enc, dir.resolve("plain.y").toString(), "secret", null);
        String folder = Files.createDirectory(dir.resolve("folder")).toString();
        // An existing directory as output makes both calls fail, and the check below also covers
        // their error paths leaving no file open.
        assertThrows(IOException.class, () -> PassPhrase.encrypt(plain.toString(), folder, "secret", null));
        assertThrows(IOException.class, () -> PassPhrase.decrypt(enc, folder, "secret", null));
        assertEquals(List.of(), openFiles());
        assertEquals("hello", Files.readString(dir.resolve("plain.y")));
    }

    static boolean chattr(String flag, Path path) throws Exception
    {
        try
        {
            // True only when chattr exits with status 0; a missing tool gives false through the
            // IOException.
            return new ProcessBuilder("chattr", flag, path.toString()).start().waitFor() == 0;
        }
        catch (IOException noChattr)
        {
            return false;
        }
    }

    @Test
    void inPlaceReportsAFileItCannotReplace() throws Exception
    {
        Path locked = Files.createDirectory(dir.resolve("locked"));
        Path file = locked.resolve("hello");
        Files.writeString(file, "hello");
        // An append-only folder takes the new file but lets none be deleted or renamed (even for root)
        Assumptions.assumeTrue(chattr("+a", locked), "chattr +a not possible here");
        try
        {
            // In-place work has to replace the original, which the append-only folder forbids;
            // both calls must fail and leave the original text unchanged.
            assertThrows(IOException.class, () -> PassPhrase.encrypt(file.toString(), "secret", null));
            assertThrows(IOException.class, () -> PassPhrase.decrypt(file.toString(), "secret", null));
            assertEquals("hello", Files.readString(file));
        }
        finally
        {
            // Clears the flag in any case, so the temporary directory can be deleted afterwards.
            chattr("-a", locked);
        }
    }

    @Test
    void decryptsWithSmallHeap() throws Exception
    {
        // Over 3 MiB of seeded random bytes, decrypted in place by a child JVM whose heap is
        // capped at 32 MB.
        byte[] data = new byte[3 * 1024 * 1024 + 7];
        new Random(1).nextBytes(data);
        Path file = dir.resolve("big");
        Files.write(file, data);
        PassPhrase.encrypt(file.toString(), "pass", null);
        // -Xmx32m precedes the class name, so it is taken as a JVM option.
        Object[] r = run("-Xmx32m", DecryptionConsoleApplication.class.getName(), file.toString(), "pass");
        assertEquals(0, r[0]);
        assertArrayEquals(data, Files.readAllBytes(file));
    }

    /** Fills file and pass phrase (text fields in add order), presses Decrypt, waits for the plain text and a full bar. */
    static void decryptThrough(Container ui, File file, int fileField, int passField) throws Exception
    {
        // The fields are set and Decrypt is clicked on the event thread; the indexes follow the
        // order in which the text fields were added.
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = all(ui, JTextField.class);
            fields.get(fileField).setText(file.getPath());
            fields.get(passField).setText("secret");
            button(ui, "Decrypt").doClick();
        });
        JProgressBar bar = all(ui, JProgressBar.class).get(0);
        // Polls for up to 20 s until the bar is full and the file holds the plain text; the
        // assertions after the loop report whichever did not happen.
        long end = System.currentTimeMillis() + 20000;
        while ((bar.getValue() < 100 || !"hello".equals(Files.readString(file.toPath()))) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals("hello", Files.readString(file.toPath()));
        assertEquals(100, bar.getValue());
    }

    /**
     * Writes hello and encrypts it in place under pass phrase secret, giving the input for the GUI
     * tests.
     */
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
        // main opens the window; it is then found among all frames by its title and visibility.
        DecryptionApplication.main(new String[0]);
        Frame frame = null;
        for (Frame f : Frame.getFrames())
            if ("Example Pass Phrase Decryptor".equals(f.getTitle()) && f.isVisible())
                frame = f;
        try
        {
            // In the window the pass-phrase field comes first and the file field second; the
            // applet below uses the reverse order.
            decryptThrough(frame, file, 1, 0);

            // A decrypt that waits for its input (a named pipe) leaves the window free
            Path pipe = dir.resolve("pipe");
            // mkfifo creates a named pipe; opening it for reading blocks until a writer opens it.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
            Frame window = frame;
            long end = System.currentTimeMillis() + 20000;
            while (!button(window, "Decrypt").isEnabled() && System.currentTimeMillis() < end)
                Thread.sleep(50);
            assertTrue(button(window, "Decrypt").isEnabled(), "Decrypt enabled after the first run");
            // The latch is counted down by a task queued after the click; if the click's handler
            // blocked the event thread on the pipe, the latch would not reach zero within 20 s.
            CountDownLatch free = new CountDownLatch(1);
            SwingUtilities.invokeLater(() -> {
                all(window, JTextField.class).get(1).setText(pipe.toString());
                button(window, "Decrypt").doClick();
            });
            SwingUtilities.invokeLater(free::countDown);
            try
            {
                assertTrue(free.await(20, TimeUnit.SECONDS), "window frozen while decrypting");
            }
            finally
            {
                // Writing into the pipe in finally lets the blocked decrypt finish whatever the
                // assertion's outcome; the same known cipher text is sent.
                Files.write(pipe, new byte[] { 0x5a, 0x32, (byte) 0xc3, 0x76, 0x3d });
            }
            end = System.currentTimeMillis() + 20000;
            // Decrypt is enabled again only once the second run has ended.
            while (!button(window, "Decrypt").isEnabled() && System.currentTimeMillis() < end)
                Thread.sleep(50);
            assertTrue(button(window, "Decrypt").isEnabled(), "Decrypt enabled after the second run");
        }
        finally
        {
            // Disposing the frame keeps its window from outliving the test.
            frame.dispose();
        }
    }

    @Test
    void appletDecryptsInHost() throws Exception
    {
        File file = encryptedHello();
        // The host loads the applet by class name, with no parameters.
        AppletHost host = new AppletHost(new String[0]);
        java.applet.Applet applet = host.open(DecryptionApplet.class.getName());
        try
        {
            // A preferred height over 50 pixels shows that the applet built and laid out its
            // components.
            assertTrue(applet.getPreferredSize().height > 50, "applet laid out");
            decryptThrough(applet, file, 0, 1);
        }
        finally
        {
            // The host is closed on the event thread, waiting until that is done.
            SwingUtilities.invokeAndWait(host::close);
        }
    }
}
