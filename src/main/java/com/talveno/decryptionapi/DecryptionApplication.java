/*
 * Stand-alone Swing window offering the same decrypt-in-place action as the applet. main builds
 * the window on the event dispatch thread through createApplicationWindow. That method sets the
 * look and feel, creates the frame, has createDecryptionPanel fill the content pane under a
 * SpringLayout, and then centres the frame on the default screen. The Decrypt button calls
 * decryptFile, which runs PassPhrase.decrypt on a background thread, forwards progress to the bar
 * through invokeLater, and re-enables the button when the run ends, whether or not it succeeded.
 */
package com.talveno.decryptionapi;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class DecryptionApplication
{
    /**
     * Parent component for the file chooser; createApplicationWindow sets it to the frame.
     */
    private Component root;
    private JFrame app;
    private JDialog dlg;
    private JTextField password;
    private JTextField fileToDecrypt;
    private JButton browseForFileToDecrypt;
    private JButton performDecryption;
    private JProgressBar progress;

    /**
     * panel must already use sl as its layout manager, since every constraint below is keyed on
     * panel's edges; createApplicationWindow installs it before calling.
     */
    public void createDecryptionPanel(final Container panel, final SpringLayout sl)
    {
        JLabel lPassword = new JLabel("Pass Phrase");
        panel.add(lPassword);

        // Both text fields are 40 columns wide, which, together with the labels and the button,
        // sets the panel's preferred width.
        password = new JTextField(40);
        lPassword.setLabelFor(password);
        panel.add(password);

        JLabel lFileToDecrypt = new JLabel("File to decrypt");
        panel.add(lFileToDecrypt);

        fileToDecrypt = new JTextField();
        fileToDecrypt.setColumns(40);
        panel.add(fileToDecrypt);
        lFileToDecrypt.setLabelFor(fileToDecrypt);

        browseForFileToDecrypt = new JButton("Browse ...");
        browseForFileToDecrypt.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle("Destination Directory");
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                // value starts empty, so the chooser is only preselected when a file exists at
                // that path.
                String value = "";

                File file = null;
                if (value != null)
                    file = new File(value);

                if (file != null && file.exists())
                {
                    chooser.setCurrentDirectory(file.getParentFile());
                    chooser.setSelectedFile(file);
                }
                // Any result other than approval leaves the field untouched.
                if (chooser.showOpenDialog(root) != JFileChooser.APPROVE_OPTION)
                    return;
                file = chooser.getSelectedFile();
                value = file.getAbsolutePath();
                fileToDecrypt.setText(value);
            }
        });
        panel.add(browseForFileToDecrypt);

        performDecryption = new JButton("Decrypt");
        performDecryption.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // The text is read on the event thread at click time and passed as strings, so
                // later edits do not affect a run that is already in progress.
                decryptFile(fileToDecrypt.getText(), password.getText(), progress);
            }
        });
        panel.add(performDecryption);

        progress = new JProgressBar();
        panel.add(progress);

        // Layout the application howto we want it
        sl.putConstraint(SpringLayout.WEST, lFileToDecrypt, 8, SpringLayout.WEST, panel);
        sl.putConstraint(SpringLayout.NORTH, lFileToDecrypt, 8, SpringLayout.NORTH, panel);

        sl.putConstraint(SpringLayout.WEST, fileToDecrypt, 8, SpringLayout.EAST, lFileToDecrypt);

        // Tying the panel's east edge 8 px past Browse gives the panel its preferred width: 8 +
        // label + 8 + field + 8 + button + 8.
        sl.putConstraint(SpringLayout.WEST, browseForFileToDecrypt, 8, SpringLayout.EAST, fileToDecrypt);
        sl.putConstraint(SpringLayout.EAST, panel, 8, SpringLayout.EAST, browseForFileToDecrypt);

        // The label is placed 12 px under the file field and its field 8 px under it, so the label
        // sits 4 px lower than the field's top.
        sl.putConstraint(SpringLayout.NORTH, lPassword, 12, SpringLayout.SOUTH, fileToDecrypt);
        sl.putConstraint(SpringLayout.WEST, lPassword, 8, SpringLayout.WEST, panel);

        sl.putConstraint(SpringLayout.NORTH, password, 8, SpringLayout.SOUTH, fileToDecrypt);
        sl.putConstraint(SpringLayout.WEST, password, 0, SpringLayout.WEST, fileToDecrypt);

        // Decrypt takes Browse's left and right edges, so both buttons are equally wide, and it
        // sits in the pass phrase row.
        sl.putConstraint(SpringLayout.NORTH, performDecryption, 0, SpringLayout.NORTH, password);
        sl.putConstraint(SpringLayout.EAST, performDecryption, 0, SpringLayout.EAST, browseForFileToDecrypt);
        sl.putConstraint(SpringLayout.WEST, performDecryption, 0, SpringLayout.WEST, browseForFileToDecrypt);

        sl.putConstraint(SpringLayout.NORTH, progress, 8, SpringLayout.SOUTH, password);
        sl.putConstraint(SpringLayout.WEST, progress, 8, SpringLayout.WEST, panel);
        // The negative offset keeps the bar 8 px inside the panel's right edge.
        sl.putConstraint(SpringLayout.EAST, progress, -8, SpringLayout.EAST, panel);

        // Placing the panel's south edge 8 px under the bar fixes its preferred height, which pack
        // later uses to size the frame.
        sl.putConstraint(SpringLayout.SOUTH, panel, 8, SpringLayout.SOUTH, progress);

        progress.setValue(0);
        progress.setString("--");

        sl.layoutContainer(panel);
    }

    /**
     * progressBar is the panel's progress field, passed in by the Decrypt listener; the parameters
     * are final so the anonymous classes can read them.
     */
    private void decryptFile(final String filename, final String passPhrase, final JProgressBar progressBar)
    {
        // Decrypt off the event thread, so the window keeps painting; one run at a time
        performDecryption.setEnabled(false);
        Thread decryptor = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    PassPhrase.decrypt(filename, passPhrase,
                        new ProgressUpdate()
                        {
                            // This runs on the decryptor thread, so the bar is only touched inside
                            // the Runnable queued for the event thread.
                            public void cryptProgress(long bytesConverted, long totalToConvert, final int percentCompleted)
                            {
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        progressBar.setValue(percentCompleted);
                                        progressBar.setString(percentCompleted + "%");
                                    }
                                });
                            }
                        });
                }
                catch (Exception e)
                {
                    // Failures go only to standard error; the finally block still restores the
                    // button.
                    e.printStackTrace();
                }
                finally
                {
                    // invokeLater runs tasks in order, so the button is re-enabled only after
                    // every progress update queued earlier has run.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            performDecryption.setEnabled(true);
                        }
                    });
                }
            }
        };
        decryptor.start();
    }

    public void createApplicationWindow()
    {
        // Obtain the correctly sized location based on the available graphics environment and device and device configuration.
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gs = env.getDefaultScreenDevice();
        GraphicsConfiguration cfg = gs.getDefaultConfiguration();
        Rectangle rect = cfg.getBounds();
        // This is the centre of the default screen's bounds; it is shifted later by half the
        // packed frame size.
        Point pt = new Point((int) rect.getCenterX(), (int) rect.getCenterY());

        // Try to use the system look and feel.
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ignore)
        {
        }

        // Force the GTK+ look and feel when it is installed.
        UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
        for (UIManager.LookAndFeelInfo i : info)
            if (i.getName().equals("GTK+"))
                try
                {
                    UIManager.setLookAndFeel(i.getClassName());
                }
                catch (Exception ignore)
                {
                }

        // Passing cfg creates the frame on the screen device whose bounds were measured above;
        // closing the frame exits the JVM.
        app = new JFrame("Example Pass Phrase Decryptor", cfg);
        app.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        root = app;
        Container base = app.getContentPane();
        // The layout is installed on the content pane before createDecryptionPanel adds
        // constraints that refer to the pane.
        SpringLayout layout = new SpringLayout();
        base.setLayout(layout);

        // Create the control panel
        createDecryptionPanel(base, layout);

        // Position the frame
        app.pack();
        // For example, screen bounds of 0,0 at 1920x1080 give a centre of 960,540, so a 700x120
        // frame is placed at 610,480.
        pt.x -= app.getWidth() / 2;
        pt.y -= app.getHeight() / 2;
        app.setLocation(pt.x, pt.y);

        app.setVisible(true);
    }

    public void close()
    {
        dlg.setVisible(false);
    }

    public static void main(String[] args)
    {
        final DecryptionApplication application = new DecryptionApplication();
        // Swing components are built on the event dispatch thread; invokeAndWait blocks main until
        // the window exists, and any exception it throws is dropped without a message.
        if (SwingUtilities.isEventDispatchThread())
            application.createApplicationWindow();
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        application.createApplicationWindow();
                    }
                });
            }
            catch (Exception ignore)
            {
            }
        }
    }
    public void doDialog()
    {
        dlg.setVisible(true);
    }
}
