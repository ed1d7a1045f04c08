package com.talveno.interactivetransfer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Drives Swing windows through their components, on the event thread, for the window, applet and decryption-tool tests. */
public final class Gui
{
    private Gui()
    {
    }

    static <T> T edt(Callable<T> task) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                result.set(task.call());
            }
            catch (Exception e)
            {
                failure.set(e);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    /** Polls until done (a throw counts as not yet), failing after the time. */
    static void await(String what, long millis, Callable<Boolean> done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!test(done) && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertTrue(test(done), "timed out waiting for " + what);
    }

    private static boolean test(Callable<Boolean> done)
    {
        try
        {
            return done.call();
        }
        catch (Exception | AssertionError notYet)
        {
            return false;
        }
    }

    public static <T extends Component> List<T> all(Container c, Class<T> type)
    {
        List<T> into = new ArrayList<>();
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                into.add(type.cast(child));
            if (child instanceof Container)
                into.addAll(all((Container) child, type));
        }
        return into;
    }

    public static AbstractButton button(Container c, String text)
    {
        return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow(() -> new AssertionError("no button " + text));
    }

    /** The combo box (and so the field, or rate row) whose choices hold this item: the i-th of them. */
    static JComboBox<?> combo(Container c, String item, int i)
    {
        return all(c, JComboBox.class).stream().filter(b -> ((DefaultComboBoxModel<?>) b.getModel()).getIndexOf(item) >= 0).skip(i).findFirst().orElseThrow(() -> new AssertionError("no combo with " + item));
    }

    /** The field a label names (setLabelFor). */
    static JComponent field(Container c, String label)
    {
        return (JComponent) all(c, JLabel.class).stream().filter(l -> label.equals(l.getText())).findFirst().orElseThrow(() -> new AssertionError("no label " + label)).getLabelFor();
    }

    /** Types the text into the labelled field and leaves it, as the user does (the fields write on focus loss, which their focus listeners are told). */
    static void type(Container c, String label, String text) throws Exception
    {
        edt(() -> {
            JTextComponent t = (JTextComponent) field(c, label);
            t.setText(text);
            for (FocusListener l : t.getFocusListeners())
                l.focusLost(new FocusEvent(t, FocusEvent.FOCUS_LOST));
            return null;
        });
    }

    /** Presses the button on the event thread and waits for its action. */
    static void click(Container c, String text) throws Exception
    {
        edt(() -> {
            button(c, text).doClick();
            return null;
        });
    }

    /** Presses the button later on the event thread (it may open a modal dialog). */
    static void press(Container c, String text)
    {
        SwingUtilities.invokeLater(() -> button(c, text).doClick());
    }

    /** Waits for a showing window that matches. */
    static Window window(String what, Predicate<Window> match) throws Exception
    {
        AtomicReference<Window> found = new AtomicReference<>();
        await(what, 20000, () -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && match.test(w))
                    found.set(w);
            return found.get() != null;
        });
        return found.get();
    }

    static Window dialog(String title) throws Exception
    {
        return window(title, w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
    }

    /** Answers the file chooser the dialog of this title shows with the given files. */
    static void choose(String title, File... files) throws Exception
    {
        Window w = dialog(title);
        edt(() -> {
            JFileChooser fc = all((Container) w, JFileChooser.class).get(0);
            if (fc.isMultiSelectionEnabled())
                fc.setSelectedFiles(files);
            else
                fc.setSelectedFile(files[0]);
            fc.approveSelection();
            return null;
        });
    }
}
