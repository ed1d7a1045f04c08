package com.talveno.interactivetransfer;

import static com.talveno.interactivetransfer.Gui.all;
import static com.talveno.interactivetransfer.Gui.await;
import static com.talveno.interactivetransfer.Gui.button;
import static com.talveno.interactivetransfer.Gui.choose;
import static com.talveno.interactivetransfer.Gui.click;
import static com.talveno.interactivetransfer.Gui.combo;
import static com.talveno.interactivetransfer.Gui.dialog;
import static com.talveno.interactivetransfer.Gui.edt;
import static com.talveno.interactivetransfer.Gui.press;
import static com.talveno.interactivetransfer.Gui.type;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.talveno.interactivetransfer.engine.TransferEngine;
import com.talveno.stubs.TransferAgent;

/** The desktop window's jobs (transfer, settings files, Pause/Resume/Cancel, its fields), driven through its components against the transfer-agent stand-in. */
@Timeout(90)
class ApplicationTest
{
    @TempDir
    Path dir;
    TransferAgent agent;
    String url;
    Frame app;

    @BeforeEach
    void open() throws Exception
    {
        agent = new TransferAgent(dir.resolve("agent").toFile(), false, null, null, 0);
        agent.start(0);
        url = "plain://127.0.0.1:" + agent.getPort() + "/";
        // The constructor opens the window; Gui.window then waits for a JFrame with this title.
        new Application();
        app = (Frame) Gui.window("the window", w -> w instanceof JFrame && "Talveno Mobilize Java Agent".equals(((JFrame) w).getTitle()));
    }

    @AfterEach
    void close() throws Exception
    {
        // Disposes every window, dialogs included, so none carries over into the next test.
        edt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
        agent.close();
    }

    File file(String name, int size) throws Exception
    {
        // Seeding with the size gives the same content for a given size on every run.
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return Files.write(dir.resolve(name), data).toFile();
    }

    /** Send, Fallback URL to the stand-in, files chosen with Browse ..., then Transfer ...; returns the progress dialog. */
    Window transfer(File... files) throws Exception
    {
        // Choosing Send first, then the URL and the files, makes Transfer ... send them.
        click(app, "Send");
        type(app, "Fallback URLs", url);
        press(app, "Browse ...");
        choose("Transfer files", files);
        press(app, "Transfer ...");
        return dialog("Transfer Progress");
    }

    @Test
    void transferSendsTheChosenFiles() throws Exception
    {
        File a = file("a.bin", 300000), b = file("b.txt", 6);
        Window progress = transfer(a, b);
        // The progress bar runs to 10000 when full.
        JProgressBar bar = all((Container) progress, JProgressBar.class).get(0);
        Path stored = dir.resolve("agent");
        await("the full bar and the files at the agent", 30000, () -> bar.getValue() == 10000
                && stored.resolve("a.bin").toFile().length() == a.length() && stored.resolve("b.txt").toFile().exists());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(stored.resolve("a.bin")));
        // More >>> shows the per-file lines; each finished file gets one line ending in
        // successfully transferred.
        click(progress, "More >>>");
        await("both files listed", 5000, () -> all((Container) progress, JLabel.class).stream().filter(l -> l.getText() != null
                && l.getText().endsWith("successfully transferred")).count() == 2);
    }

    /** Text of every text field, selected item of every combo, state of radio buttons and sliders. */
    List<Object> fields() throws Exception
    {
        // Values are read on the event thread in component order, so two lists are equal only if
        // every field holds the same value at the same place.
        return edt(() -> {
            List<Object> values = new ArrayList<>();
            all(app, JTextComponent.class).forEach(t -> values.add(t.getText()));
            all(app, JComboBox.class).forEach(c -> values.add(c.getSelectedItem()));
            all(app, JRadioButton.class).forEach(r -> values.add(r.isSelected()));
            all(app, JSlider.class).forEach(s -> values.add(s.getValue()));
            return values;
        });
    }

    @Test
    void saveResetOpenBringsEveryFieldBack() throws Exception
    {
        click(app, "Receive");
        type(app, "Remote Agent", "127.0.0.1(49221)");
        type(app, "Fallback URLs", url);
        type(app, "User", "alice");
        type(app, "Password", "secret");
        type(app, "File(s) to Transfer", "/data/one\n/data/two");
        type(app, "Destination Directory", "/incoming");
        type(app, "Number of Retries", "7");
        type(app, "Number of Restarts", "3");
        type(app, "Agent Trace Flags", "io,net");
        type(app, "Job group", "nightly");
        type(app, "Job name", "backup");
        // Each combo is found by the item it shows by default and then set to another, so that
        // Reset changes it.
        edt(() -> {
            combo(app, "4", 0).setSelectedItem("3");
            combo(app, "Parallel Streams", 0).setSelectedItem("Parallel Streams");
            combo(app, "Finest", 0).setSelectedItem("Fine");
            return null;
        });
        // Fills the Bandwidth field with a Fixed limit, so the rate settings are part of the round
        // trip as well.
        bandwidthLimit("250000");
        List<Object> filled = fields();
        File saved = dir.resolve("settings.properties").toFile();

        press(app, "Save ...");
        choose("Save transfer settings", saved);
        await("the settings file", 5000, () -> saved.length() > 0);
        click(app, "Reset");
        // Reset must change at least one field, or reloading the file would prove nothing.
        assertNotEquals(filled, fields());
        press(app, "Open ...");
        choose("Open transfer settings", saved);
        // The reload must bring back every recorded value, radio buttons and sliders included.
        Gui.await("the fields loaded", 5000, () -> filled.equals(fields()));
    }

    /** Save ... into a file, read back. */
    Properties saved() throws Exception
    {
        // Saves through the dialog into out.properties and loads it back as Properties, so tests
        // can check single keys.
        File saved = dir.resolve("out.properties").toFile();
        press(app, "Save ...");
        choose("Save transfer settings", saved);
        await("the settings file", 5000, () -> saved.length() > 0);
        Properties settings = new Properties();
        try (Reader in = new FileReader(saved))
        {
            settings.load(in);
        }
        return settings;
    }

    @Test
    void openThenSaveKeepsTheUdpTraceMaskAndPayloadSize() throws Exception
    {
        String key = "com.talveno.interactivetransfer.engine.udp.";
        // These UDP keys have no field in the window, so the test shows they survive an open
        // followed by a save.
        File opened = Files.writeString(dir.resolve("in.properties"), key + "trace_mask=a054\n" + key + "payloadsize=1032\n").toFile();
        press(app, "Open ...");
        choose("Open transfer settings", opened);
        Properties settings = saved();
        assertEquals("a054", settings.getProperty(key + "trace_mask"));
        assertEquals("1032", settings.getProperty(key + "payloadsize"));
    }

    /** Bandwidth Limit, Fixed, in B/s: the three rate rows are Target, Minimum and Bandwidth, in that order. */
    void bandwidthLimit(String bytesPerSecond) throws Exception
    {
        edt(() -> {
            combo(app, "Fixed", 2).setSelectedItem("Fixed");
            // The rate rows are picked out as text fields nine columns wide; skip(2) takes the
            // third, the Bandwidth field.
            all(app, JTextField.class).stream().filter(t -> t.getColumns() == 9).skip(2).findFirst().get().setText(bytesPerSecond);
            return null;
        });
    }

    /** Waits until the file's size has stopped changing (five polls alike), then checks it stays so for a further second; returns it. */
    static long settledSize(File f, String what) throws Exception
    {
        long end = System.currentTimeMillis() + 30000, size = f.length();
        // Any change resets the count, so the loop ends only after five equal polls 100 ms apart,
        // about half a second, and fails once 30 s have passed.
        for (int same = 0; same < 5; )
        {
            assertFalse(System.currentTimeMillis() > end, what + ": the size still changes");
            Thread.sleep(100);
            long now = f.length();
            same = now == size ? same + 1 : 0;
            size = now;
        }
        // Ten more polls over one second must all match, which rules out a short pause in a moving
        // transfer.
        for (int i = 0; i < 10; i++)
        {
            Thread.sleep(100);
            assertEquals(size, f.length(), what);
        }
        return size;
    }

    @Test
    void pauseResumeAndCancelActOnTheTransfer() throws Exception
    {
        // At 200000 B/s the 2,000,000-byte file needs about ten seconds, leaving time to pause,
        // resume and cancel it.
        bandwidthLimit("200000");
        File big = file("big.bin", 2000000);
        Window progress = transfer(big);
        File partial = dir.resolve("agent").resolve("big.bin#partial").toFile();
        await("bytes at the agent", 20000, () -> partial.length() > 0 && button(progress, "Pause").isEnabled());

        click(progress, "Pause");
        await("Resume offered", 20000, () -> button(progress, "Resume").isEnabled());
        // While paused, the partial file must stop growing and stay still.
        long paused = settledSize(partial, "nothing arrives while paused");

        click(progress, "Resume");
        await("the transfer moving again", 30000, () -> partial.length() > paused);

        // After Cancel, the dialog goes away, the partial file stops growing, and the complete
        // file never appears.
        click(progress, "Cancel");
        await("the dialog gone", 5000, () -> !progress.isDisplayable());
        settledSize(partial, "nothing arrives after Cancel");
        assertFalse(dir.resolve("agent").resolve("big.bin").toFile().exists());
    }

    /** The progress dialog's status line reads this (the run's last step). */
    static boolean status(Window progress, String text)
    {
        return all((Container) progress, JLabel.class).stream().anyMatch(l -> text.equals(l.getText()));
    }

    @Test
    void resumeAndASecondRunKeepToTheBandwidthLimit() throws Exception
    {
        // Taken as the size of one transfer chunk in the timing bounds below.
        int chunk = 65536;
        // At 50000 B/s, the 300000-byte file takes about six seconds.
        bandwidthLimit("50000");
        File big = file("big.bin", 300000);
        Window progress = transfer(big);
        File partial = dir.resolve("agent").resolve("big.bin#partial").toFile(), stored = dir.resolve("agent").resolve("big.bin").toFile();
        await("bytes at the agent", 20000, () -> partial.length() > 0 && button(progress, "Pause").isEnabled());
        click(progress, "Pause");
        // Waits for the status line as well, so the pause has taken effect before the size is
        // recorded.
        await("Resume offered", 20000, () -> button(progress, "Resume").isEnabled() && status(progress, "Transfer paused"));
        long paused = partial.length(), resumed = System.currentTimeMillis();
        click(progress, "Resume");
        await("the transfer moving again", 30000, () -> partial.length() > paused);
        long moving = System.currentTimeMillis();
        await("the whole file", 30000, () -> stored.length() == big.length());
        // the rate at the limit, as this run reached it after its first new chunk
        double rate = (big.length() - paused - chunk) * 1000.0 / (System.currentTimeMillis() - moving);
        await("the run's end", 10000, () -> status(progress, "Transfer completed successfully"));
        // Resume must not hold back the first bytes longer than two chunks at the measured rate;
        // at 50000 B/s that is 2 × 65536 × 1000 / 50000, about 2621 ms.
        assertTrue(moving - resumed < 2 * chunk * 1000 / rate, "first bytes after Resume came after " + (moving - resumed) + " ms at " + rate + " B/s");

        edt(() -> {
            // Closes the finished progress dialog the way the window manager would.
            progress.dispatchEvent(new WindowEvent(progress, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // With the complete file gone, the second run has to send the whole file again.
        Files.delete(stored.toPath());
        long again = System.currentTimeMillis();
        press(app, "Transfer ...");
        await("bytes of the second run", 30000, () -> partial.length() > 0);
        long first = System.currentTimeMillis() - again;
        // The second run's first chunk must take at least three quarters of a chunk's time, about
        // 983 ms at 50000 B/s, so the limit holds from the run's start.
        assertTrue(first > 0.75 * chunk * 1000 / rate, "the second run's first chunk came after " + first + " ms at " + rate + " B/s");
        await("the whole file again", 30000, () -> stored.length() == big.length());
    }

    @Test
    void missingFilesShowTheEnginesReason() throws Exception
    {
        type(app, "Fallback URLs", url);
        press(app, "Transfer ...");
        Window popup = dialog("Transfer failure");
        assertEquals("No files to transfer have been set", edt(() -> all((Container) popup, JOptionPane.class).get(0).getMessage()));
        assertFalse(dir.resolve("agent").toFile().exists() && dir.resolve("agent").toFile().list().length > 0);
    }

    @Test
    void emptyRetriesAndRestartsAreSkipped() throws Exception
    {
        type(app, "Number of Retries", "7");
        type(app, "Number of Restarts", "5");
        // emptied, each field leaves the engine's value as it was (and type() rethrows an error on the event thread)
        type(app, "Number of Retries", "");
        type(app, "Number of Restarts", "");
        Properties settings = saved();
        // The saved values are the ones typed before the fields were emptied.
        assertEquals("7", settings.getProperty("com.talveno.interactivetransfer.engine.retries"));
        assertEquals("5", settings.getProperty("com.talveno.interactivetransfer.engine.restarts"));
    }

    @Test
    void optionalHeaderFieldsLieInsideTheirTab() throws Exception
    {
        edt(() -> {
            // Selects the Optional Header tab, so its fields can be shown.
            JTabbedPane tabs = all(app, JTabbedPane.class).get(0);
            tabs.setSelectedIndex(tabs.indexOfTab("Optional Header"));
            return null;
        });
        for (String label : new String[] { "Job group", "Job name" })
        {
            JComponent field = Gui.field(app, label);
            // Each field must be on screen, wider than 20 pixels and fully inside its parent.
            await(label + " shown", 5000, () -> field.isShowing() && field.getWidth() > 20 && new Rectangle(field.getParent().getSize()).contains(field.getBounds()));
        }
    }

    @Test
    void shownAndEditableListsReachTheLoggingAndHeaderFields() throws Exception
    {
        String key = "com.talveno.interactivetransfer.";
        // The show and edit lists are single property values whose entries are split by the
        // escaped \n that Properties.load turns into a newline; logging and jobgroup are shown,
        // trace and jobgroup are editable.
        File opened = Files.writeString(dir.resolve("in.properties"), key + "engine.trace=io\n" + key + "engine.header.jobgroup=nightly\n"
                + key + "engine.header.jobnameprefix=backup\n" + key + "applet.show_fields=" + key + "engine.logging\\n" + key + "engine.jobgroup\n"
                + key + "applet.edit_fields=" + key + "engine.trace\\n" + key + "engine.jobgroup\n").toFile();
        press(app, "Open ...");
        choose("Open transfer settings", opened);
        JTextField trace = (JTextField) Gui.field(app, "Agent Trace Flags"), group = (JTextField) Gui.field(app, "Job group"), name = (JTextField) Gui.field(app, "Job name");
        // The trace field appears as ****** because it is editable but not shown; the wait ends
        // once the loaded values are in place.
        await("the lists applied", 5000, () -> "nightly".equals(group.getText()) && "******".equals(trace.getText()));
        // trace and group editable, name masked, name and the logging level fixed (read once the load's event is done)
        assertEquals(List.of(true, true, "******", false, false),
                edt(() -> List.of(trace.isEnabled(), group.isEnabled(), name.getText(), name.isEnabled(), Gui.field(app, "Logging").isEnabled())));
        // leaving the masked field empty keeps its value
        type(app, "Agent Trace Flags", "");
        // Saving after the masked field was emptied must keep io, and the masked, fixed job name
        // keeps its prefix.
        Properties settings = saved();
        assertEquals("io", settings.getProperty(key + "engine.trace"));
        assertEquals("backup", settings.getProperty(key + "engine.header.jobnameprefix"));
    }

    @Test
    void filesDroppedOnTheFallbackUrlsAreNotTaken() throws Exception
    {
        File a = file("a.bin", 10);
        type(app, "Fallback URLs", url);
        JComponent urls = Gui.field(app, "Fallback URLs");
        // Offers a single file as a Java file list, the flavor a file drop from the platform
        // carries.
        Transferable files = new Transferable()
        {
            public DataFlavor[] getTransferDataFlavors()
            {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor)
            {
                return List.of(a);
            }
        };
        // a drag of the file over the area, then its drop, as the platform delivers them
        edt(() -> {
            // Calls dragEnter and drop directly on the field's DropTarget, with events that return
            // this file list for their flavors and transferable.
            DropTarget target = urls.getDropTarget();
            Point at = new Point(5, 5);
            target.dragEnter(new DropTargetDragEvent(target.getDropTargetContext(), at, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
            {
                public DataFlavor[] getCurrentDataFlavors()
                {
                    return files.getTransferDataFlavors();
                }

                public Transferable getTransferable()
                {
                    return files;
                }
            });
            target.drop(new DropTargetDropEvent(target.getDropTargetContext(), at, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
            {
                public DataFlavor[] getCurrentDataFlavors()
                {
                    return files.getTransferDataFlavors();
                }

                public Transferable getTransferable()
                {
                    return files;
                }
            });
            return null;
        });
        // The URL field keeps its text, and the saved settings hold no files key, so the dropped
        // file was not taken.
        assertEquals(url, edt(() -> ((JTextComponent) urls).getText()));
        assertNull(saved().getProperty("com.talveno.interactivetransfer.engine.files"));
    }

    /** isClosed answers the last press of the settings dialog's Close or Transfer ..., also one made before it was called. */
    @Test
    void aSettingsPressBeforeTheWaitIsKept() throws Exception
    {
        // Built with a panel and its own engine, Application opens the Transfer Settings dialog;
        // isClosed must report the press made before it was called.
        Application settings = new Application(new JPanel(), new TransferEngine());
        Window dialog = dialog("Transfer Settings");
        for (String button : new String[] { "Close", "Transfer ..." })
        {
            edt(() -> {
                // The dialog is shown again for each button, and the press is made before any
                // thread waits.
                settings.doDialog();
                return null;
            });
            click(dialog, button);
            AtomicReference<Boolean> closed = new AtomicReference<>();
            // isClosed runs on a daemon thread with a 20 s join, so a call that never returns
            // leaves answer null and fails the assertion instead of hanging.
            Thread waiter = new Thread(() -> closed.set(settings.isClosed()));
            waiter.setDaemon(true);
            waiter.start();
            waiter.join(20000);
            Boolean answer = closed.get();
            // Interrupting frees a waiter that is still blocked.
            waiter.interrupt();
            // Close must give true and Transfer ... false.
            assertEquals(button.equals("Close"), answer, button);
        }
    }

    @Test
    void closeButtonClosesTheWindowAsItsOwnCloseDoes() throws Exception
    {
        // The window's own close ends the JVM; here it only disposes, to see Close take that path.
        edt(() -> {
            ((JFrame) app).setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            // The button is clicked on the event thread after the close operation has been set to
            // dispose.
            button(app, "Close").doClick();
            return null;
        });
        // Closing through the button has to make the window not displayable, as its own close
        // does.
        await("the window closed", 5000, () -> !app.isDisplayable());
    }
}
