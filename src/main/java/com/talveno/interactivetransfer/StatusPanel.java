/*
 * Shows the progress of a file transfer, either in a modal dialog or inside an applet's content
 * pane, by registering as a listener on a TransferEngine. Engine callbacks either post Swing work
 * with invokeLater, record per-file meters in a shared TreeMap guarded by its own lock plus a
 * "changed" flag, or queue exceptions for a daemon thread that logs them and shows at most one
 * non-modal error popup at a time. A Swing Timer polls the engine every 40 ms to move an icon
 * along a row of cells between the source and target server icons, rebuild the file meter list
 * when flagged, and refresh totals. Slower statistics are refreshed only every tenth tick. In
 * applet mode most events are also forwarded to the applet's command methods. The finished flag,
 * set only by cancel, tells a user cancel apart from a pause and stops the exception thread.
 */
package com.talveno.interactivetransfer;

import com.talveno.interactivetransfer.engine.FileTransfer;
import com.talveno.interactivetransfer.engine.StatusEvent;
import com.talveno.interactivetransfer.engine.TransferEngine;
import com.talveno.interactivetransfer.engine.TransferListener;
import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.exceptions.TransferWarning;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Formatter;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class StatusPanel implements TransferListener {

    private static final long serialVersionUID = 0L;
//
// One or the other of the following will be set depending on the mode the Transfer Status panel is opened in
//
    private java.awt.Container content;
    private TransferEngine engine;// The engine that is doing the transfer
    private TransferApplet applet;// Set to null when run standalone as a dialog
    private JDialog dialog;       // Set to null when run as part of an applet

    /**
     * Exceptions reported by the engine through exception() are put on this unbounded queue and
     * taken one at a time by the daemon thread running exceptionHandler, so callers never wait for
     * a popup.
     */
    private Thread exceptionHandlerThread;
    private LinkedBlockingQueue<Throwable> exceptionHandlerQueue;
    
    /**
     * A Swing Timer rather than a thread, so UIUpdater ticks run on the Swing event thread and may
     * touch components directly.
     */
    private javax.swing.Timer uiUpdaterThread;

    // UI Components
    private SpringLayout layout;

    // Main Progress bar(s) and indicators
    private JProgressBar progress;
    private JLabel lNumFiles;
    private JLabel lProcessedFiles;
    private JLabel lToTransfer;
    private JLabel lTransferred;

    // Speed and timing indicators
    private JLabel lTransferRate;
    private JLabel lRateLimit;
    private JLabel lElapsedTime;
    private JLabel lCompletionTime;

    // Graphic indicators
    private JLabel lSourceIcon;
    private JLabel lTargetIcon;
    private JLabel[] lConnectionProgress;   // Number of steps to cross screen
    /**
     * Twelve animation frames each, loaded in buildInterface as conn01..conn12 and wait01..wait12
     * and cycled by UIUpdater while connecting or waiting.
     */
    private Icon[] connectingIcons;
    private Icon[] waitIcons;
    private Icon successIcon;
    private Icon warningIcon;
    private Icon failureIcon;
    private Icon fileTransferIcon;
    private Icon serverWithFileIcon;
    private Icon serverWoutFileIcon;
    private Icon idleIcon;

    /*
     * The progress of an individual file is reflected here
     */
    private class FileProgressMeter {

        private JProgressBar progress;
        private JLabel infoline;
        private FileTransfer ft;
        private long currentPosition;//current position, in bytes, we're at within the file

        /**
         * The bar maximum of 10000 lets the value be the completed ratio times 10000, so each unit
         * is a hundredth of a percent; for example 2500 of 10000 bytes gives a value of 2500.
         */
        public FileProgressMeter(FileTransfer ft) {
            this.ft = ft;
            progress = new JProgressBar();
            infoline = new JLabel(ft.getFileString() + " " + prettyBytes(ft.getSize()));
            progress.getModel().setMaximum(10000);
        }

        public FileTransfer getFt() {
            return ft;
        }

        public JLabel getInfoline() {
            return infoline;
        }

        public JProgressBar getProgress() {
            return progress;
        }

        public long getCurrentPosition() {
            return currentPosition;
        }

        public void setCurrentPosition(long currentPosition) {
            this.currentPosition = currentPosition;
        }
    };
    private static int progressSteps = 15;//Number of steps across screen when showing connected icon
    /**
     * Written by UIUpdater on each tick and true on only one tick in ten; rate, limit, elapsed and
     * completion labels are refreshed only on those ticks.
     */
    private boolean updateStatsUI;//Whether we should do an update to slower UI elements
    // Miscellaneous
    private int processIconHold = 2;// Keep from going off the end
    private int iconNorthOffset = 8;// Offset of server icons from North end
    private int sourceIconInset = 20;// Distance from left side of panel to source server icon
    private int targetIconOffset = 50;// Distance between server icons
    private int processIconSize;// Size, in pixels, of small transferring icons
    private int sourceTargetIconSize;// Size, in pixels, of big server icons
    private int processNorthOffset;// Offset of process icon from North end
    private int processIconInset;// Distance from source icon
    /**
     * Computed in buildInterface from the server icon size so that progressSteps - 1 increments
     * span the gap from the source icon to the target icon.
     */
    private int increment;// Distance between 'linked' progress icons
    //UI components for details
    private JButton bPauseResume = new JButton("Pause");
    private JButton bCancel = new JButton("Cancel");
    private JButton bDetails = new JButton("More >>>");
    private JLabel currentStatus;
    /**
     * Toggled by toggleDetails; it picks which of detailsShownSize and detailsHiddenSize is
     * refreshed from the current window size and which one is restored.
     */
    private boolean detailsVisible;
    private JTextArea detailContent;
    private JScrollPane scrollDetails;
    private JPanel fileProgress;
    private JScrollPane fileProgressScroll;
    private SpringLayout fileProgressLayout;
    /**
     * Keyed by the file's sequence number, so the rebuilt meter list is shown in sequence order. A
     * repeated sequence replaces the earlier meter. Engine threads write to it under its own lock,
     * and the Swing-thread updaters read it.
     */
    private TreeMap<Integer, FileProgressMeter> fileProgressMeters;
    /**
     * Set after each change to fileProgressMeters and consumed by UIUpdater with getAndSet(false),
     * so the meter panel is rebuilt once per batch of changes rather than on every tick.
     */
    private AtomicBoolean fileProgressMetersChanged;
    private JSplitPane morePane;
    /**
     * True when JSWrapper reports the applet runs inside a browser page. The window is then never
     * resized and the shown size is estimated instead.
     */
    private boolean inBrowser;
    private Dimension detailsHiddenSize;
    private Dimension detailsShownSize;
    private Application app;
    /**
     * Set only by cancel(). It makes postTransfer report "stopped" rather than "paused" and makes
     * the exception thread exit.
     */
    private boolean finished;
    /*
     * UI for Statistics display
     */
    JLabel packetsSent;
    JLabel packetsReceived;
    JLabel packetsResent;
    JLabel packetsRejectedDuplicated;
    JLabel packetsRejectedLeft;
    JLabel packetsRejectedRight;
    JLabel sendWindowFilledCount;

    /*
     * Constructor for internal use - used by other constructors
     */
    protected StatusPanel(TransferEngine engine, Container content) {
        this.content = content;
        this.engine = engine;
        finished = false;
        detailsVisible = false;
        fileProgressMeters = new TreeMap<Integer, FileProgressMeter>();
        fileProgressMetersChanged = new AtomicBoolean(false);
        engine.addTransferListener(this);
        this.exceptionHandlerQueue = new LinkedBlockingQueue<Throwable>();
    }

    /*
     * Constructor for use when running as a standalone dialog
     */
    public StatusPanel(JDialog dlg, TransferEngine engine) {
        this(engine, dlg.getContentPane());
        dialog = dlg;
        this.applet = null;
        // Modal, so making the dialog visible blocks its caller until the dialog is closed or
        // disposed by cancel().
        dialog.setModal(true);
        // Closing the window disposes it, which ends its updates.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setTitle("Transfer Progress");
        buildInterface();
    }

    /*
     * Constructor for use when running within the context of an applet
     */
    public StatusPanel(TransferApplet aplt, TransferEngine engine) {
        this(engine, aplt.getContentPane());
        this.dialog = null;
        this.applet = aplt;

        // Starting colors come from the current look and feel's label defaults. They are used
        // unless the applet supplies its own color.
        LookAndFeel lf = UIManager.getLookAndFeel();
        UIDefaults d = lf.getDefaults();
        Color bg = (Color) d.get("Label.background");
        Color fg = (Color) d.get("Label.foreground");
        inBrowser = JSWrapper.inBrowser(applet);


        String color = applet.getBgColor();
        // A non-empty color string is parsed with Color.decode, which accepts forms such as
        // "#RRGGBB" or "0xRRGGBB". On a parse error the look-and-feel color is kept and the error
        // is written to stderr.
        if ((color != null) && (color.length() > 0)) {
            try {
                bg = Color.decode(color);
            } catch (NumberFormatException discard) {
                System.err.println("Invalid bgColor specification - " + color);
            }
        } else //calculate and set the bgcolor for the window's document
        {
            if (inBrowser) {
                Object browser = JSWrapper.getWindow(applet);
                Object document = JSWrapper.getMember(browser, "document");
                // getRGB packs alpha into the top byte. For an opaque color the hex string has
                // eight digits and substring(2) drops the alpha, so opaque white 0xFFFFFFFF
                // becomes "#ffffff".
                JSWrapper.setMember(document, "bgColor", "#" + Integer.toHexString(bg.getRGB()).substring(2));
            }
        }
        applet.setBackground(bg);
        bPauseResume.setBackground(bg);
        bCancel.setBackground(bg);
        bDetails.setBackground(bg);
        content.setBackground(bg);
//Now do the same thing for the foreground attributes
        color = applet.getFgColor();
        applet.showStatus("Set fg to " + color);
        if ((color != null) && (color.length() > 0)) {
            try {
                fg = Color.decode(color);
            } catch (NumberFormatException discard) {
                System.err.println("Invalid fgColor specification - " + color);
            }
        } else //calculate and set the fgcolor for the window's document
        {
            if (inBrowser) {
                Object browser = JSWrapper.getWindow(applet);
                Object document = JSWrapper.getMember(browser, "document");
                JSWrapper.setMember(document, "fgColor", "#" + Integer.toHexString(fg.getRGB()).substring(2));
            }
        }
        // The foreground color is applied to the applet and content here. buildInterface later
        // copies the content foreground to every child component in applet mode.
        applet.setForeground(fg);
        content.setForeground(fg);
        applet.showStatus("Set fg to " + color);
        buildInterface();
    }

    /**
     * Loads a PNG from the classpath under the resources package by name, for example "conn01"
     * becomes ".../resources/conn01.png". It reads up to 32768 bytes into a buffer and decodes the
     * icon from it. On any exception it logs to stderr and returns null.
     */
    private Icon loadIconImage(String iconName) {
        ClassLoader cl;
        InputStream is;
        String base = "com/talveno/interactivetransfer/resources/";

        base += (iconName + ".png");
        try {
            cl = this.getClass().getClassLoader();
            is = cl.getResourceAsStream(base);
            byte[] buffer = new byte[32768];
            is.readNBytes(buffer, 0, buffer.length);
            return new ImageIcon(buffer);
        } catch (Exception e) {
            System.err.println("Resource load error: " + base);
            e.printStackTrace();
            return null;
        }
    }

    /*
     * TransferListener interface
     */
    public void statusUpdate(final StatusEvent status) {
        //The transfer engine calls its listeners from a different thread, so hand the update to the Swing thread
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Only the message log and status line are touched, and only on the Swing thread.
                addDetailMessage(status.getStatus());
            }
        });
    }

    /**
     * In applet mode each state change is first reported to the applet with the engine's session
     * id. A new CONNECTING phase resets the pause button and empties the meter map, and flags the
     * map so UIUpdater clears the panel.
     */
    public void connectionStatusChange(ConnectionStatus status) {
        if (applet != null) {
            this.applet.doConnectionCommand(status.toString(), engine.getSessionID());
        }
        if (status == ConnectionStatus.CONNECTING) {
            bPauseResume.setText("Pause");
            bPauseResume.setEnabled(false);
            synchronized (fileProgressMeters) {
                fileProgressMeters.clear();
                fileProgressMetersChanged.set(true);
            }
        }
    }

    /**
     * Called when the transfer is about to start. This is the step that enables the pause button,
     * which buildInterface, connectionStatusChange and pauseResume all leave disabled.
     */
    public void preTransfer() {
        bPauseResume.setText("Pause");
        bPauseResume.setEnabled(true);
    }

    /**
     * Creates the file's meter before any progress for it arrives. Progress updates for a sequence
     * with no meter are dropped by the handlers below.
     */
    public synchronized void fileHeader(FileTransfer ft) {
        synchronized (fileProgressMeters) {
            fileProgressMeters.put(new Integer(ft.getSequence()), new FileProgressMeter(ft));
            fileProgressMetersChanged.set(true);
        }
    }

    /**
     * The applet hears about the file immediately on the calling thread, while the log entry is
     * deferred to the Swing thread.
     */
    public void preFile(final FileTransfer ft) {
        if (applet != null) {
            applet.doFileCommand(ft.getFileString(), ft.getSize(), ft.getState().toString());
        }
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                addDetailMessage("Starting: " + ft.getFileString());
            }
        });
    }

    /**
     * position is added to the meter's running byte count, so a resume offset counts as progress
     * already made. The bar and the "done/total" text are then recomputed the same way
     * fileProgress does.
     */
    public void filePosition(final FileTransfer ft, final long position) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                addDetailMessage("Skipped ahead " + prettyBytes(position) + " of file " + ft.getFileString());
                FileProgressMeter meter = fileProgressMeters.get(ft.getSequence());
                if (meter == null) {
                    return;
                }
                meter.setCurrentPosition(meter.getCurrentPosition() + position);
                double ratio = 0.0;
                // A zero-size file keeps ratio 0.0 instead of dividing by zero, so its bar stays
                // empty until postFile fills it.
                if (ft.getSize() > 0) {
                    ratio = (double) meter.getCurrentPosition() / ft.getSize();
                }
                int progressIndicator = (int) (ratio * 10000);
                meter.getProgress().getModel().setValue(progressIndicator);
                meter.getInfoline().setText(ft.getFileString() + " " + prettyBytes(meter.getCurrentPosition()) + "/" + prettyBytes(ft.getSize()));
            }
        });
    }

    /**
     * amt is a byte delta added to the meter's running position. For example 4096 bytes done of a
     * 16384-byte file gives ratio 0.25 and bar value 2500.
     */
    public void fileProgress(final FileTransfer ft, final long amt) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                FileProgressMeter meter = fileProgressMeters.get(ft.getSequence());
                if (meter == null) {
                    return;
                }
                meter.setCurrentPosition(meter.getCurrentPosition() + amt);
                double ratio = 0.0;
                if (ft.getSize() > 0) {
                    ratio = (double) meter.getCurrentPosition() / ft.getSize();
                }
                int progressIndicator = (int) (ratio * 10000);
                meter.getProgress().getModel().setValue(progressIndicator);
                meter.getInfoline().setText(ft.getFileString() + " " + prettyBytes(meter.getCurrentPosition()) + "/" + prettyBytes(ft.getSize()));
            }
        });
    }

    /**
     * A skipped file has its bar set straight to the 10000 maximum with no byte count, since
     * nothing was sent.
     */
    public void skipFile(final FileTransfer ft) {
        if (applet != null) {
            applet.doFileCommand(ft.getFileString(), ft.getSize(), ft.getState().toString());
        }
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                addDetailMessage("Skipped: " + ft.getFileString());
                FileProgressMeter meter = fileProgressMeters.get(ft.getSequence());
                if (meter == null) {
                    return;
                }
                meter.getInfoline().setText(ft.getFileString() + " already transferred");
                meter.getProgress().setValue(10000);
            }
        });
    }

    /**
     * The bar is filled whatever the final state, and the file's state is then given a text label.
     */
    public void postFile(final FileTransfer ft) {
        if (applet != null) {
            applet.doFileCommand(ft.getFileString(), ft.getSize(), ft.getState().toString());
        }
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                addDetailMessage("Finished: " + ft.getFileString());
                FileProgressMeter meter = fileProgressMeters.get(ft.getSequence());
                if (meter == null) {
                    return;
                }
                meter.getProgress().setValue(10000);
                String completion = "";
                // A state not listed here leaves completion empty, so the line shows only the file
                // name.
                switch (ft.getState()) {
                    case PENDING:
                        completion = "pending";
                        break;
                    case SKIPPED_EXISTS:
                        completion = "already transferred";
                        break;
                    case SKIPPED_DENIED:
                        completion = "denied by remote system";
                        break;
                    case TRANSFERRED:
                        completion = "successfully transferred";
                        break;
                    case ERROR:
                        completion = "error transferring file";
                        break;
                }
                meter.getInfoline().setText(ft.getFileString() + " " + completion);
            }
        });
    }

    /**
     * Maps the final status to the log text and decides whether Resume is offered. A pause reaches
     * the engine as a cancel without setting finished, which is how it is told apart from a real
     * cancel.
     */
    public void postTransfer(CompletionStatus status) {
        String completion = "";
        boolean resumeEnabled = false;

        switch (status) {
            case CANCELLED:// Note that pause counts as cancelled
                if (finished) {
                    completion = "stopped";
                    resumeEnabled = false;
                } else {
                    completion = "paused";
                    resumeEnabled = true;
                }
                break;
            case SUCCESSFUL:
                completion = "completed successfully";
                resumeEnabled = false;
                break;
            case WARNING:
                completion = "completed with warnings";
                resumeEnabled = false;
                break;
            case FAILURE:
                completion = "failed";
                resumeEnabled = false;
                break;
        }
        if (applet != null) {
            applet.doCompleteCommand(status.toString());
        }

        /* Wait for UI thread to catch up to show last progress indicators properly */
        try {
            // The one-second sleep runs on the calling thread before the button changes are
            // posted, giving the 40 ms UI timer time to draw the final progress.
            Thread.sleep(1000);
        } catch (InterruptedException discard) {
        }

        // Effectively final copy needed so the anonymous Runnable can read the choice made in the
        // switch.
        final boolean resumeEnabled1 = resumeEnabled;
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                if (resumeEnabled1) {
                    bPauseResume.setText("Resume");
                    bPauseResume.setEnabled(true);
                } else {
                    bPauseResume.setEnabled(false);
                }
                // Cancel stays disabled after any outcome. pauseResume turns it back on when
                // Resume is pressed.
                bCancel.setEnabled(false);
            }
        });
        addDetailMessage("Transfer " + completion);
    }

    /*
     * Reusable thread that handles exceptions and provides dialogs for them
     */
    private void exceptionHandler() {
        // Runs on its own daemon thread, started in buildInterface. It takes queued exceptions one
        // at a time and logs each according to its type. Error types also get a popup, but only
        // when no earlier popup is still showing. Interrupting the blocked take ends the loop, as
        // does finding finished set.
        JDialog popupMessage = null;

        while (!finished) {
            try {
                Throwable e;
                try {
                    e = exceptionHandlerQueue.take();
                } catch (Exception discard) {
                    return;// Main shutdown path
                }
                // After a cancel, queued exceptions are dropped rather than shown, and the thread
                // exits.
                if (!finished) {
                    // Warnings are tested before TransferException, so an exception that is both
                    // is reported as a warning. Warnings are only logged and never raise a popup.
                    if (e instanceof TransferWarning) {
                        TransferWarning se = (TransferWarning)e;
                        String reason = se.getReason();
                        if (reason == null) {
                            // A warning with no reason is described by the first stack frame
                            // instead, for example "(at SomeClass.method(File.java:42))".
                            reason = "An internal error occurred (at " + e.getStackTrace()[0] + ")";
                        }
                        addDetailMessage("Warning: " + reason);
                    } else if (e instanceof TransferException) {
                        TransferException se = (TransferException)e;
                        String reason = se.getReason();
                        String extended = "";
                        if (reason == null) {
                            reason = "An internal error occurred";
                            extended = "(at " + e.getStackTrace()[0] + ")";
                        }
                        addDetailMessage("Transfer failure: " + reason + " " + extended);
                        // popupMessage holds the last dialog shown. A new one is created only if
                        // none exists or the old one was closed, so a burst of failures yields one
                        // popup.
                        if ((popupMessage == null) || !popupMessage.isShowing()) {
                            JOptionPane pane = new JOptionPane(reason, JOptionPane.ERROR_MESSAGE);
                            popupMessage = pane.createDialog(applet == null ? dialog : applet, "Transfer failure");
                            // Non-modal, so setVisible returns at once and this thread keeps
                            // draining the queue while the popup is open. The parent is the dialog
                            // in standalone mode and the applet otherwise.
                            popupMessage.setModal(false);
                            popupMessage.setVisible(true);
                        }
                    } else if (e instanceof IOException) {
                        // The user sees a fixed message in the popup, while the exception's own
                        // message, or its toString when that is null, goes only to the detail log.
                        String genericMessage = "Error communicating with remote system";
                        // For IO Exceptions, the popup just reports a generic message
                        addDetailMessage("Network error: " + genericMessage);
                        if (e.getMessage() != null) {
                            addDetailMessage(e.getMessage());
                        } else {
                            addDetailMessage(e.toString());
                        }
                        if ((popupMessage == null) || !popupMessage.isShowing()) {
                            JOptionPane pane = new JOptionPane(genericMessage, JOptionPane.ERROR_MESSAGE);
                            popupMessage = pane.createDialog(applet == null ? dialog : applet, "Network Error");
                            popupMessage.setModal(false);
                            popupMessage.setVisible(true);
                        }
                    } else {
                        //Any other exception is essentially a 'bug' - hopefully we'll never see this
                        String where = "";
                        // Guarded because a Throwable can have an empty stack trace, where index 0
                        // would throw.
                        if (e.getStackTrace().length > 0) {
                            where = "(at " + e.getStackTrace()[0] + ")";
                        }
                        addDetailMessage("An internal error occurred: " + e + " " + where);
                        if ((popupMessage == null) || !popupMessage.isShowing()) {
                            String reason = e.getMessage();
                            if (reason == null) {
                                reason = "An internal error occurred:\n" + e + " " + where;
                            }
                            JOptionPane pane = new JOptionPane(reason, JOptionPane.ERROR_MESSAGE);
                            popupMessage = pane.createDialog(applet == null ? dialog : applet, "Internal Error");
                            popupMessage.setModal(false);
                            popupMessage.setVisible(true);
                        }
                    }
                } else {
                    return;
                }

            } catch (Exception ex) {
                // One of those "who's watching the watchers" scenarios.  Since there is no place to hand
                // an exception taking place in the looping exception handler, just redirect it to stderr
                ex.printStackTrace();
            }
        }
    }

    /**
     * Can be called from any thread. offer on the unbounded queue never blocks, and handling
     * happens later on the exception thread.
     */
    public void exception(Exception e) {
        exceptionHandlerQueue.offer(e);
    }

    /**
     * The Application is kept in the app field while it exists so that cancel() can close it. The
     * method returns Application.isClosed() and clears the field afterwards.
     */
    public boolean doSettingsDialog() {
        app = new Application(applet, engine);
        boolean closed = app.isClosed();
        app = null;
        return closed;
    }

    private void buildInterface() {
        // Both icon sets are built with this count, and UIUpdater cycles the wait icons with a
        // counter bounded by the connecting icon array's length, so the two counts must stay
        // equal.
        int max = 12; // Icons should be named conn01..connXX and numbered accordingly from 1

        connectingIcons = new Icon[max];
        for (int i = 1; i <= max; i++) {
            String base = "conn";
            if (i < 10) {
                base += "0";
            }
            base += i;
            connectingIcons[i - 1] = loadIconImage(base);
        }

        waitIcons = new Icon[max];
        for (int i = 1; i <= max; i++) {
            String base = "wait";
            if (i < 10) {
                base += "0";
            }
            base += i;
            waitIcons[i - 1] = loadIconImage(base);
        }

        successIcon = loadIconImage("success");
        warningIcon = loadIconImage("warning");
        failureIcon = loadIconImage("failure");
        fileTransferIcon = loadIconImage("file-transfer");
        serverWithFileIcon = loadIconImage("server-with-file");
        serverWoutFileIcon = loadIconImage("server-without-file");
        // Layout offsets come from the loaded icon widths. For example a 16-pixel transfer icon
        // and 48-pixel server icons give processNorthOffset (48-16)/2 = 16, which centers it
        // vertically, and processIconInset 12.
        processIconSize = fileTransferIcon.getIconWidth();
        sourceTargetIconSize = serverWithFileIcon.getIconWidth();
        processNorthOffset = (sourceTargetIconSize - processIconSize) / 2;
        processIconInset = sourceTargetIconSize / 4;
        // Integer division spreads the cells over the gap. With 48-pixel server icons, (50 - 20 +
        // 48 + 12) / 14 = 90 / 14 = 6 pixels per step.
        increment = (targetIconOffset - sourceIconInset + sourceTargetIconSize + sourceTargetIconSize / 4) / (progressSteps - 1);

        layout = new SpringLayout();
        content.setLayout(layout);

        // Create the progress bar
        progress = new JProgressBar();
        // Same 0..10000 scale as the file meters, so the overall value is the ratio of bytes done
        // times 10000.
        progress.getModel().setMaximum(10000);
        content.add(progress);
        layout.getConstraints(content).setWidth(Spring.constant(500));
        layout.putConstraint(SpringLayout.NORTH, progress, 20, SpringLayout.NORTH, content);
        layout.putConstraint(SpringLayout.EAST, progress, -20, SpringLayout.EAST, content);
        layout.putConstraint(SpringLayout.WEST, progress, 20, SpringLayout.WEST, content);

        // Create the labels for the file count information
        JLabel dNumFiles = new JLabel("Number of Files:");
        content.add(dNumFiles);
        layout.putConstraint(SpringLayout.NORTH, dNumFiles, 10, SpringLayout.SOUTH, progress);
        layout.putConstraint(SpringLayout.WEST, dNumFiles, 20, SpringLayout.WEST, content);
        JLabel dProcessedFiles = new JLabel("Files Processed:");
        content.add(dProcessedFiles);
        layout.putConstraint(SpringLayout.NORTH, dProcessedFiles, 3, SpringLayout.SOUTH, dNumFiles);
        layout.putConstraint(SpringLayout.WEST, dProcessedFiles, 20, SpringLayout.WEST, content);

        // Create the labels for the byte totals
        lToTransfer = new JLabel("N/A");
        content.add(lToTransfer);
        layout.putConstraint(SpringLayout.NORTH, lToTransfer, 10, SpringLayout.SOUTH, progress);
        layout.putConstraint(SpringLayout.EAST, lToTransfer, 0, SpringLayout.EAST, progress);
        lTransferred = new JLabel("N/A");
        content.add(lTransferred);
        layout.putConstraint(SpringLayout.NORTH, lTransferred, 3, SpringLayout.SOUTH, lToTransfer);
        layout.putConstraint(SpringLayout.EAST, lTransferred, 0, SpringLayout.EAST, progress);

        // Create the labels for the Transfer speed and related information
        lTransferRate = new JLabel("N/A");
        content.add(lTransferRate);
        layout.putConstraint(SpringLayout.NORTH, lTransferRate, 3, SpringLayout.SOUTH, lTransferred);
        layout.putConstraint(SpringLayout.EAST, lTransferRate, 0, SpringLayout.EAST, progress);
        lRateLimit = new JLabel("N/A");
        content.add(lRateLimit);
        layout.putConstraint(SpringLayout.NORTH, lRateLimit, 3, SpringLayout.SOUTH, lTransferRate);
        layout.putConstraint(SpringLayout.EAST, lRateLimit, 0, SpringLayout.EAST, progress);
        lElapsedTime = new JLabel("N/A");
        content.add(lElapsedTime);
        layout.putConstraint(SpringLayout.NORTH, lElapsedTime, 3, SpringLayout.SOUTH, lRateLimit);
        layout.putConstraint(SpringLayout.EAST, lElapsedTime, 0, SpringLayout.EAST, progress);
        lCompletionTime = new JLabel("N/A");
        content.add(lCompletionTime);
        layout.putConstraint(SpringLayout.NORTH, lCompletionTime, 3, SpringLayout.SOUTH, lElapsedTime);
        layout.putConstraint(SpringLayout.EAST, lCompletionTime, 0, SpringLayout.EAST, progress);

        // Only the dialog gets the status label. currentStatus stays null in applet mode, which is
        // why addDetailMessage sends messages to the applet instead whenever applet is set.
        if (applet == null) {// Applet mode doesn't show status messages as labels
            // Create label for status
            JLabel status = new JLabel("Current Status:");
            layout.putConstraint(SpringLayout.NORTH, status, 10, SpringLayout.SOUTH, lElapsedTime);
            layout.putConstraint(SpringLayout.WEST, status, 20, SpringLayout.WEST, content);
            content.add(status);
            currentStatus = new JLabel("Idle");
            currentStatus.setForeground(Color.BLUE);
            content.add(currentStatus);
            layout.putConstraint(SpringLayout.NORTH, currentStatus, 2, SpringLayout.SOUTH, status);
            layout.putConstraint(SpringLayout.WEST, currentStatus, 20, SpringLayout.WEST, content);
        }

        // Create cancel button
        bCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });
        // The applet can supply a cancel label. A null or empty value keeps the default "Cancel".
        if (applet != null) {
            String label = applet.getCancelLabel();
            if (label != null) {
                if (label.length() > 0) {
                    bCancel.setText(label);
                }
            }
        }


        content.add(bCancel);
        layout.putConstraint(SpringLayout.NORTH, bCancel, 12, SpringLayout.SOUTH, lCompletionTime);
        layout.putConstraint(SpringLayout.EAST, bCancel, -20, SpringLayout.EAST, content);

        // Create pause button
        bPauseResume.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                pauseResume();
            }
        });
        content.add(bPauseResume);
        // Disabled until preTransfer, so a pause cannot be requested before the engine starts
        // sending.
        bPauseResume.setEnabled(false);
        layout.putConstraint(SpringLayout.NORTH, bPauseResume, 0, SpringLayout.NORTH, bCancel);
        layout.putConstraint(SpringLayout.EAST, bPauseResume, -20, SpringLayout.WEST, bCancel);

        // Create 'more info' button
        bDetails.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                toggleDetails();
            }
        });

        content.add(bDetails);
        layout.putConstraint(SpringLayout.NORTH, bDetails, 0, SpringLayout.NORTH, bPauseResume);
        layout.putConstraint(SpringLayout.EAST, bDetails, -20, SpringLayout.WEST, bPauseResume);

        detailContent = new JTextArea();
        detailContent.setRows(10);
        detailContent.setAutoscrolls(true);
        detailContent.setEditable(false);
        scrollDetails = new JScrollPane(detailContent);
        scrollDetails.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // Create the file progress details indicator
        fileProgress = new JPanel();
        fileProgressLayout = new SpringLayout();
        fileProgress.setLayout(fileProgressLayout);
        fileProgressScroll = new JScrollPane(fileProgress);
        fileProgressScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        fileProgressScroll.getVerticalScrollBar().setUnitIncrement(10);

        // Set minimum size of components, to prevent from collapsing
        fileProgressScroll.setMinimumSize(new Dimension(200, 60));
        scrollDetails.setMinimumSize(new Dimension(200, 40));

        // Per-file meters go in the upper half and the timestamped message log in the lower, and
        // the user can drag the divider between them. The minimum sizes set above keep either half
        // from collapsing to nothing.
        morePane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, fileProgressScroll, scrollDetails);
        content.add(morePane);
        layout.putConstraint(SpringLayout.NORTH, morePane, 10, SpringLayout.SOUTH, bDetails);
        layout.putConstraint(SpringLayout.EAST, morePane, -10, SpringLayout.EAST, content);
        layout.putConstraint(SpringLayout.WEST, morePane, 10, SpringLayout.WEST, content);
        // For now the content's bottom edge is tied to the details pane so that the first pack or
        // validate measures the expanded window.
        layout.putConstraint(SpringLayout.SOUTH, content, 10, SpringLayout.SOUTH, morePane);

        // Logic to setup for file transfer animation
        // Source, or local, server display
        lSourceIcon = new JLabel("", serverWithFileIcon, SwingConstants.LEFT);
        content.add(lSourceIcon);
        layout.putConstraint(SpringLayout.NORTH, lSourceIcon, iconNorthOffset, SpringLayout.SOUTH, dProcessedFiles);
        layout.putConstraint(SpringLayout.WEST, lSourceIcon, sourceIconInset, SpringLayout.WEST, content);
        int i = 0;

        lConnectionProgress = new JLabel[progressSteps];
        for (i = 0; i < progressSteps; i++) {
            lConnectionProgress[i] = new JLabel("");
            content.add(lConnectionProgress[i]);
            layout.putConstraint(SpringLayout.NORTH, lConnectionProgress[i], processNorthOffset, SpringLayout.NORTH, lSourceIcon);
            // Cell i sits increment * min(i, 13) + processIconInset from the source icon's left
            // edge. With increment 6 and inset 12, cell 0 is at 12, cell 5 at 42, and cells 13 and
            // 14 both at 90.
            layout.putConstraint(SpringLayout.WEST, lConnectionProgress[i], (increment * ((i < progressSteps - processIconHold) ? i : progressSteps - processIconHold)) + processIconInset, SpringLayout.WEST, lSourceIcon);
        }

        lTargetIcon = new JLabel("", serverWoutFileIcon, SwingConstants.LEFT);
        content.add(lTargetIcon);
        layout.putConstraint(SpringLayout.NORTH, lTargetIcon, 0, SpringLayout.NORTH, lSourceIcon);
        layout.putConstraint(SpringLayout.WEST, lTargetIcon, targetIconOffset, SpringLayout.EAST, lSourceIcon);

        // Create other metrics
        lNumFiles = new JLabel();
        content.add(lNumFiles);
        layout.putConstraint(SpringLayout.NORTH, lNumFiles, 0, SpringLayout.NORTH, dNumFiles);
        layout.putConstraint(SpringLayout.EAST, lNumFiles, 0, SpringLayout.EAST, lTargetIcon);
        lProcessedFiles = new JLabel();
        content.add(lProcessedFiles);
        layout.putConstraint(SpringLayout.NORTH, lProcessedFiles, 0, SpringLayout.NORTH, dProcessedFiles);
        layout.putConstraint(SpringLayout.EAST, lProcessedFiles, 0, SpringLayout.EAST, lTargetIcon);
        JLabel dToTransfer = new JLabel("Bytes to Transfer:");
        content.add(dToTransfer);
        layout.putConstraint(SpringLayout.NORTH, dToTransfer, 0, SpringLayout.NORTH, lToTransfer);
        layout.putConstraint(SpringLayout.EAST, dToTransfer, -8, SpringLayout.EAST, bPauseResume);
        JLabel dTransferred = new JLabel("Bytes Transferred:");
        content.add(dTransferred);
        layout.putConstraint(SpringLayout.NORTH, dTransferred, 0, SpringLayout.NORTH, lTransferred);
        layout.putConstraint(SpringLayout.EAST, dTransferred, -8, SpringLayout.EAST, bPauseResume);
        JLabel dTransferRate = new JLabel("Transfer Rate:");
        content.add(dTransferRate);
        layout.putConstraint(SpringLayout.NORTH, dTransferRate, 0, SpringLayout.NORTH, lTransferRate);
        layout.putConstraint(SpringLayout.EAST, dTransferRate, -8, SpringLayout.EAST, bPauseResume);
        JLabel dRateLimit = new JLabel("Transfer Rate Limit:");
        content.add(dRateLimit);
        layout.putConstraint(SpringLayout.NORTH, dRateLimit, 0, SpringLayout.NORTH, lRateLimit);
        layout.putConstraint(SpringLayout.EAST, dRateLimit, -8, SpringLayout.EAST, bPauseResume);
        JLabel dElapsedTime = new JLabel("Elapsed Time:");
        content.add(dElapsedTime);
        layout.putConstraint(SpringLayout.NORTH, dElapsedTime, 0, SpringLayout.NORTH, lElapsedTime);
        layout.putConstraint(SpringLayout.EAST, dElapsedTime, -8, SpringLayout.EAST, bPauseResume);
        JLabel dCompletionTime = new JLabel("Finished in:");
        content.add(dCompletionTime);
        layout.putConstraint(SpringLayout.NORTH, dCompletionTime, 0, SpringLayout.NORTH, lCompletionTime);
        layout.putConstraint(SpringLayout.EAST, dCompletionTime, -8, SpringLayout.EAST, bPauseResume);

        // Sized with the details pane laid out, and the result is kept as the expanded size used
        // by toggleDetails.
        if (dialog != null) {
            dialog.pack();// Get preferred size in place
            detailsShownSize = dialog.getSize();// Save this size for future expansions
        }
        if (applet != null) {
            applet.validate();// Get the applet looking as good as it can before initial resize
            Dimension d = applet.getPreferredSize();
            applet.resize(d);
            detailsShownSize = applet.getSize();// Save this size for future expansions
        }
        // Constrain content box to just hidden status window and then hide it
        morePane.setVisible(false);
        // The bottom edge is re-tied to the details button so the next pack measures the collapsed
        // window. This must come after the expanded size has been captured above.
        layout.putConstraint(SpringLayout.SOUTH, content, 10, SpringLayout.SOUTH, bDetails);
        if (dialog != null) { // Get size now that morePane is hidden again
            dialog.pack();
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice gs = env.getDefaultScreenDevice();
            GraphicsConfiguration gc = gs.getDefaultConfiguration();
            Rectangle rect = gc.getBounds();
            // Centers on the default screen using its width and height only. For example a
            // 540-pixel dialog on a 1920-pixel screen gets x = 690.
            dialog.setLocation((rect.width - dialog.getWidth()) / 2, (rect.height - dialog.getHeight()) / 2);

        }
        if (applet != null) {
            applet.validate();// Lay out again now that the details pane is hidden
            Dimension d = applet.getPreferredSize();
            applet.resize(d);
            detailsHiddenSize = applet.getSize();// Save this size for future collapses
            // In a browser the applet cannot measure an expanded size it will never take, so the
            // shown size is estimated as the collapsed size plus 160 pixels of height.
            if (this.inBrowser) {//Tweak for HTML pages
                detailsShownSize = new Dimension();
                detailsShownSize.setSize(applet.getSize().getWidth(), applet.getSize().getHeight() + 160.0);
            }
            // Set the foreground color for all components to be the same as the foreground for the container
            for (Component c : content.getComponents()) {
                // Runs after every component has been added, so the applet's foreground color
                // reaches all of them.
                c.setForeground(content.getForeground());
            }
        }
        // Start up the exception handler
        exceptionHandlerThread = new Thread("Exception Handler") {

            public void run() {
                exceptionHandler();
            }
        };
        // A daemon thread, so a handler blocked on an empty queue does not keep the JVM running.
        exceptionHandlerThread.setDaemon(true);
        exceptionHandlerThread.start();
        // 40 ms gives 25 animation frames per second. Coalescing merges ticks that queue up while
        // the event thread is busy into one.
        uiUpdaterThread = new javax.swing.Timer(40, new UIUpdater());
        uiUpdaterThread.setCoalesce(true);
        uiUpdaterThread.start();
    }

    /**
     * Flips the details pane and resizes the window while keeping the user's current width. Before
     * changing size, the size just left is stored, so a manual resize in either state is
     * remembered. For example, hidden at 300 high with the shown size stored as 500: showing adds
     * 200 and gives 500.
     */
    private synchronized void toggleDetails() {
        detailsVisible = !detailsVisible;
        morePane.setVisible(detailsVisible);
        Dimension newSize = getCurrentSize();
        double y_diff;

        if (detailsVisible) {
            layout.putConstraint(SpringLayout.SOUTH, content, 10, SpringLayout.SOUTH, morePane);
            bDetails.setText("<<< Less");
            detailsHiddenSize = new Dimension(newSize); // Save size with details hidden for resizing in the future
            y_diff = detailsShownSize.getHeight() - newSize.getHeight();
            newSize.setSize(newSize.getWidth(), newSize.getHeight() + y_diff);
        } else {
            layout.putConstraint(SpringLayout.SOUTH, content, 10, SpringLayout.SOUTH, bDetails);
            bDetails.setText("More >>>");
            detailsShownSize = new Dimension(newSize); // Save size with details displayed for resizing in the future
            y_diff = newSize.getHeight() - detailsHiddenSize.getHeight();
            newSize.setSize(newSize.getWidth(), newSize.getHeight() - y_diff);
        }
        // In a browser the page controls the applet's size, so only the layout constraint and the
        // applet's more/less callbacks take effect.
        if (!inBrowser) {//Don't change size from within a web browser
            if (applet != null) {
                applet.resize(newSize);
            } else {
                dialog.setSize(newSize);
            }
        }
        if (applet != null) {
            if (detailsVisible) {
                applet.doMoreCommand();
            } else {
                applet.doLessCommand();
            }
        }
    }

    private Dimension getCurrentSize() {
        if (applet != null) {
            return applet.getSize();
        } else {
            return dialog.getSize();
        }
    }

    /**
     * Messages always land in the log with a Date.toString timestamp. The one-line status goes to
     * the applet when one is set and to the dialog's label otherwise.
     */
    private void addDetailMessage(String msg) {
        if (applet != null) {
            applet.doInfoCommand(msg);
        } else {
            currentStatus.setText(msg);
        }
        detailContent.append(new Date() + ": " + msg + "\n");
    }

    /*
     * Reusable class that handles updates to UI periodically
     */
    private class UIUpdater implements ActionListener {

        /**
         * Animation state kept between ticks: the index of the current frame and the cell the icon
         * occupies. Because lastStatus is kept, the animation can detect the switch from
         * connecting to connected.
         */
        int connectingPosition = 0;
        Icon connectionIcon = idleIcon;
        TransferListener.ConnectionStatus lastStatus = null;
        int updateStatsInterval = 10;//Stats are refreshed once every 10 frames
        int updateStatsCounter = 0;
        private int currentProgress = 0;
        private int lastPos;
        private Icon currentIcon;

        public void actionPerformed(ActionEvent evt) {
            // A closed (disposed) window ends its updates and stops listening to the engine.
            if (!content.isDisplayable()) {
                // A disposed dialog or removed applet content is no longer displayable. The timer
                // then stops itself and detaches from the engine, so nothing updates a dead
                // window.
                uiUpdaterThread.stop();
                engine.removeTransferListener(StatusPanel.this);
                return;
            }
            // Remember the cell drawn last tick so it can be cleared before the icon moves.
            lastPos = currentProgress;
            TransferListener.ConnectionStatus currentStatus = engine.getConnectionStatus();
            switch (currentStatus) {
                case CONNECTING:
                    // 15 / 2 + 1 = 8, so while connecting, waiting or finished the icon stays in
                    // one cell just past the middle of the row.
                    currentProgress = progressSteps / 2 + 1;
                    connectingPosition++;
                    if (connectingPosition >= connectingIcons.length) {
                        connectingPosition = 0;
                    }
                    connectionIcon = connectingIcons[connectingPosition];
                    break;
                case AWAITING_DATA_STREAMS:
                    currentProgress = progressSteps / 2 + 1;
                    connectingPosition++;
                    if (connectingPosition >= connectingIcons.length) {
                        connectingPosition = 0;
                    }
                    connectionIcon = waitIcons[connectingPosition];
                    break;
                case CONNECTED:
                    // The icon moves one cell per tick while connected. On the first connected
                    // tick after CONNECTING it restarts at cell 0. Coming from
                    // AWAITING_DATA_STREAMS it simply continues from cell 9.
                    currentProgress++;
                    connectionIcon = fileTransferIcon;
                    if (lastStatus == ConnectionStatus.CONNECTING) {
                        currentProgress = 0;
                    }
                    break;
                case DISCONNECTED:
                    currentProgress = progressSteps / 2 + 1;
                    // Once any file has been transferred, the file picture moves to the target
                    // server icon. Otherwise the source keeps it.
                    if (engine.getFilesTransferred() > 0) {
                        lSourceIcon.setIcon(serverWoutFileIcon);
                        lTargetIcon.setIcon(serverWithFileIcon);
                    } else {
                        lSourceIcon.setIcon(serverWithFileIcon);
                        lTargetIcon.setIcon(serverWoutFileIcon);
                    }
                    // A cancelled or unknown outcome leaves the middle cell empty. The other
                    // outcomes show the matching success, warning or failure icon.
                    switch (engine.getCompletionStatus()) {
                        case CANCELLED:
                            connectionIcon = null;
                            break;
                        case SUCCESSFUL:
                            connectionIcon = successIcon;
                            break;
                        case WARNING:
                            connectionIcon = warningIcon;
                            break;
                        case FAILURE:
                            connectionIcon = failureIcon;
                            break;
                        default:
                            connectionIcon = null;
                            break;
                    }
                    break;
            }
            lastStatus = currentStatus;
            currentIcon = connectionIcon;
            // Advance the icons one step, update text display
            if (currentProgress >= progressSteps) {
                // Wraps the moving icon back to cell 0 after the last cell, 14 with 15 steps.
                currentProgress = 0;
            }
            // True when the counter was 0, that is on the 1st, 11th, 21st tick and so on, or every
            // 400 ms at the 40 ms timer period.
            updateStatsUI = updateStatsCounter == 0;
            updateStatsCounter++;
            if (updateStatsCounter >= updateStatsInterval) {
                updateStatsCounter = 0;
            }
            try {
                // Clearing lastPos and then setting currentProgress moves the single icon. When
                // both are the same cell it is cleared and redrawn. Index errors are swallowed so
                // a bad cell only skips one frame.
                lConnectionProgress[lastPos].setIcon(null);
                lConnectionProgress[currentProgress].setIcon(currentIcon);
            } catch (Exception discard) {
            }


            /*
             * Update the status and progress information in the UI
             */
            long bytesSkipped = engine.getBytesSkipped();
            long bytesTransferred = engine.getBytesTransferred();
            long filesSkipped = engine.getFilesSkipped();
            long filesTransferred = engine.getFilesTransferred();
            long totalFiles = engine.getTotalFilesToTransfer();
            long totalBytes = engine.getTotalBytesToTransfer();
            double ratio = 0.0;
            // Skipped bytes count as done. For example 40 MB sent plus 10 MB skipped of 200 MB
            // gives ratio 0.25 and bar value 2500. With no total, the ratio stays 0.0 instead of
            // dividing by zero.
            if (totalBytes != 0) {
                ratio = (double) (bytesTransferred + bytesSkipped) / totalBytes;
            }
            int progressIndicator = (int) (ratio * 10000);
            long elapsedTime = engine.getElapsedTime();

            progress.getModel().setValue(progressIndicator);
            lNumFiles.setText(Long.toString(totalFiles));
            lProcessedFiles.setText(Long.toString(filesTransferred + filesSkipped));
            lToTransfer.setText(prettyBytes(totalBytes));
            lTransferred.setText(prettyBytes(bytesTransferred + bytesSkipped));

            // Short-circuit the next series of updates if there are no bytes to transfer
            if (totalBytes == 0) {
                // With nothing to transfer, rate and completion time have no meaning, so only the
                // elapsed time (engine milliseconds shown as seconds) is updated.
                lCompletionTime.setText("N/A");
                lTransferRate.setText("N/A");
                lElapsedTime.setText(prettyTime(elapsedTime / 1000));
                return;
            }

            // The meter rebuild and live statistics run only while bytes remain and the engine is
            // not disconnected. Otherwise the final rate and a zero completion time are shown.
            if ((totalBytes > (bytesSkipped + bytesTransferred)) && (currentStatus != ConnectionStatus.DISCONNECTED)) {
                // getAndSet(false) consumes the flag, so a change made during the rebuild sets it
                // again and is picked up on a later tick.
                if (fileProgressMetersChanged.getAndSet(false)) {
                    FileProgressMeter prior = null;
                    synchronized (fileProgressMeters) {
                        // --max runs before the test, so at most 29 meters are shown: the 30th
                        // entry brings max to 0 and breaks out of the loop.
                        int max = 30;// Nobody wants a screen a mile high
                        fileProgress.removeAll();
                        fileProgress.validate();
                        for (Map.Entry<Integer, FileProgressMeter> f : fileProgressMeters.entrySet()) {
                            if (--max == 0) {
                                break;
                            }
                            FileProgressMeter meter = f.getValue();
                            fileProgress.add(meter.getInfoline());
                            fileProgress.add(meter.getProgress());
                            // Each bar is placed 5 pixels under the previous meter's info line,
                            // and the first is placed 15 pixels from the panel top, so the meters
                            // stack in map order.
                            if (prior == null) {
                                fileProgressLayout.putConstraint(SpringLayout.NORTH, meter.getProgress(), 15, SpringLayout.NORTH, fileProgress);
                            } else {
                                fileProgressLayout.putConstraint(SpringLayout.NORTH, meter.getProgress(), 5, SpringLayout.SOUTH, prior.getInfoline());
                            }
                            fileProgressLayout.putConstraint(SpringLayout.EAST, meter.getProgress(), -25, SpringLayout.EAST, fileProgress);
                            fileProgressLayout.putConstraint(SpringLayout.WEST, meter.getProgress(), 25, SpringLayout.WEST, fileProgress);
                            fileProgressLayout.putConstraint(SpringLayout.NORTH, meter.getInfoline(), 1, SpringLayout.SOUTH, meter.getProgress());
                            fileProgressLayout.putConstraint(SpringLayout.EAST, meter.getInfoline(), -25, SpringLayout.EAST, fileProgress);
                            fileProgressLayout.putConstraint(SpringLayout.WEST, meter.getInfoline(), 25, SpringLayout.WEST, fileProgress);
                            prior = meter;
                        }
                    }
                    if (prior != null) {
                        // Tying the panel's bottom to the last info line gives the panel a
                        // preferred height, so the scroll pane can scroll through a long list.
                        fileProgressLayout.putConstraint(SpringLayout.SOUTH, fileProgress, 5, SpringLayout.SOUTH, prior.getInfoline());
                    }
                    fileProgress.validate();
                }
                // The file meters above are refreshed on every tick. Everything after this point
                // waits for the one-in-ten stats tick.
                if (!updateStatsUI) {
                    return;
                }
                long limit = engine.getBandwidthThrottle();
                if (limit > 0) {
                    lRateLimit.setText(prettyRates(limit));
                } else {
                    lRateLimit.setText("Unlimited");
                }
                lElapsedTime.setText(prettyTime(elapsedTime / 1000));
                long transferRate = 0;
                long completionTime;
                // The remaining time is the bytes left divided by the engine's rate, truncated.
                // For example 104857600 bytes left at 2097152 per second gives 50, shown as
                // "00:50". A zero rate shows 00:00 rather than dividing by zero.
                if (elapsedTime > 0) {
                    transferRate = engine.getTransferRate();
                    lTransferRate.setText(prettyRates(transferRate));
                    if (transferRate > 0) {
                        completionTime = (totalBytes - bytesTransferred - bytesSkipped) / transferRate;
                        lCompletionTime.setText(prettyTime(completionTime));
                    } else {
                        lCompletionTime.setText(prettyTime(0));
                    }
                } else {
                    lTransferRate.setText("N/A");
                    lCompletionTime.setText("N/A");
                }
            } else {
                lTransferRate.setText(prettyRates(engine.getTransferRate()));
                lCompletionTime.setText(prettyTime(0));
            }
        }
    }

    /**
     * Can be reached from the Cancel button and directly by callers. finished is set before the
     * engine is cancelled, so postTransfer reports "stopped", and the engine is cancelled only
     * once. Disposing the dialog also ends the UI timer on its next tick.
     */
    public synchronized void cancel() {
        bCancel.setEnabled(false);
        bPauseResume.setEnabled(false);
        if (!finished) {
            finished = true;
            engine.cancelTransfer();
        }
        if (app != null) {// Shutdown settings dialog if running, transfer canceled
            app.close();
        }
        if (applet != null) {
            applet.doCancelCommand();
        }
        if (dialog != null) {
            dialog.dispose();
        }
    }

    private void pauseResume() {
        // The button's text is the state: "Pause" stops the engine through cancelTransfer without
        // setting finished, so postTransfer labels it "paused" and offers Resume.
        if (bPauseResume.getText().equals("Pause")) {
            if (applet != null) {
                applet.doPauseCommand();
            }
            bPauseResume.setEnabled(false);
            engine.cancelTransfer();
        } else {
            if (applet != null) {
                applet.doResumeCommand();
            }
            bPauseResume.setEnabled(false);
            bCancel.setEnabled(true);
            try {
                // Any exception from restarting is discarded here. The pause button stays disabled
                // until preTransfer enables it for the new run.
                engine.restartTransfer();
            } catch (Exception discard) {
            }
        }
    }

    /**
     * Divides by 1024 while the value is above 1024, stepping up one unit each time. 1024 stays
     * "1024 Bytes" while 1536 becomes "1.50 KBytes". Whole bytes are printed with no decimals, and
     * larger units with two.
     */
    private String prettyBytes(long bytes) {
        int scale = 0;
        String[] measure = new String[]{"Bytes", "KBytes", "MBytes", "GBytes", "TBytes"};
        float amt = bytes;

        while (amt > 1024) {
            scale++;
            amt = amt / 1024;
        }
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        if (scale == 0) {
            return f.format("%.0f %s", amt, measure[scale]).toString();
        } else {
            return f.format("%.2f %s", amt, measure[scale]).toString();
        }
    }

    /**
     * Same scaling as prettyBytes, with per-second unit names. For example 2621440 becomes "2.50
     * MBytes/s".
     */
    private static String prettyRates(long bytes) {
        int scale = 0;
        String[] measure = new String[]{"Bytes/s", "KBytes/s", "MBytes/s", "GBytes/s", "TBytes/s"};
        float amt = bytes;

        while (amt > 1024) {
            scale++;
            amt = amt / 1024;
        }
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        if (scale == 0) {
            return f.format("%.0f %s", amt, measure[scale]).toString();
        } else {
            return f.format("%.2f %s", amt, measure[scale]).toString();
        }
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and drops leading zero parts down to
     * minutes. 125 gives "02:05", 3725 gives "01:02:05" and 90061 gives "1d 01:01:01".
     */
    private static String prettyTime(long timeInSeconds) {

        long seconds = timeInSeconds % 60;
        long minutes = ((timeInSeconds % 3600) / 60);
        long hours = (timeInSeconds % 86400) / 3600;
        long days = (timeInSeconds / 86400);

        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);

        if (days > 0) {
            return f.format("%dd %02d:%02d:%02d", days, hours, minutes, seconds).toString();
        } else if (hours > 0) {
            return f.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return f.format("%02d:%02d", minutes, seconds).toString();
        }
    }
}
