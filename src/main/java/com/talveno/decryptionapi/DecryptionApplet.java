/*
 * Applet front end that lets a user pick a file, type a pass phrase and decrypt the file in place
 * through PassPhrase.decrypt, which writes a .dec copy and then replaces the original with it.
 * init builds the controls and a SpringLayout grid once. The Decrypt button hands the work to a
 * background thread, and that thread's progress callbacks are posted back to the Swing event
 * thread to move the progress bar.
 */
package com.talveno.decryptionapi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Main decryption applet.  Deals with dynamically building and executing the applet.
 */
public class DecryptionApplet extends JApplet
{
    private static final long serialVersionUID = -3005436336820783407L;
    /**
     * These controls are created in init and read by the button listeners and the decryption
     * thread, so they only hold values once init has run.
     */
    private JLabel fileToDecryptLabel;
    private JTextField fileToDecrypt;
    private JButton browse;
    private JLabel passwordLabel;
    private JTextField password;
    private JButton decrypt;
    private JProgressBar progress;

    public DecryptionApplet()
    {
        super();
    }

    /**
     * Called when the applet gets loaded.  Create the elements here
     */
    @Override
    public void init()
    {
        // The system look and feel is tried first; any failure is ignored and Swing keeps its
        // current one.
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ignore)
        {
        }
        UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
        // If a look and feel named GTK+ is installed, the later setLookAndFeel call replaces the
        // system choice with it.
        for (UIManager.LookAndFeelInfo i : info)
            if (i.getName().equals("GTK+"))
                try
                {
                    UIManager.setLookAndFeel(i.getClassName());
                }
                catch (Exception ignore)
                {
                }

        // Components are added as they are created and positioned by the putConstraint calls
        // further down.
        SpringLayout sl = new SpringLayout();
        setLayout(sl);

        fileToDecryptLabel = new JLabel("File to decrypt");
        add(fileToDecryptLabel);

        fileToDecrypt = new JTextField(60);
        add(fileToDecrypt);
        fileToDecryptLabel.setLabelFor(fileToDecrypt);

        browse = new JButton("Browse ...");
        browse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle("File To Decrypt");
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
                // Cancelling or closing the dialog leaves the field and the Decrypt button
                // unchanged.
                if (chooser.showOpenDialog(DecryptionApplet.this) != JFileChooser.APPROVE_OPTION)
                    return;
                file = chooser.getSelectedFile();
                value = file.getAbsolutePath();
                fileToDecrypt.setText(value);
                // Choosing a file is the one place that enables Decrypt again after a run has
                // started.
                decrypt.setEnabled(true);
            }
        });
        add(browse);

        passwordLabel = new JLabel("Pass Phrase");
        add(passwordLabel);

        password = new JTextField(60);
        passwordLabel.setLabelFor(password);
        add(password);

        decrypt = new JButton("Decrypt");
        decrypt.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // Disabling the button before starting the thread keeps a second click from
                // launching another run on the same file while one is in progress.
                decrypt.setEnabled(false);
                decrypt();
            }
        });

        add(decrypt);

        progress = new JProgressBar();
        add(progress);

        // The first row chains label, file field and Browse left to right with 8 px gaps. The
        // content pane's east edge is tied 8 px past Browse, so its width works out to 8 + label +
        // 8 + field + 8 + button + 8.
        sl.putConstraint(SpringLayout.WEST, fileToDecryptLabel, 8, SpringLayout.WEST, getContentPane());
        sl.putConstraint(SpringLayout.NORTH, fileToDecryptLabel, 8, SpringLayout.NORTH, getContentPane());

        sl.putConstraint(SpringLayout.WEST, fileToDecrypt, 8, SpringLayout.EAST, fileToDecryptLabel);

        sl.putConstraint(SpringLayout.WEST, browse, 8, SpringLayout.EAST, fileToDecrypt);
        sl.putConstraint(SpringLayout.EAST, getContentPane(), 8, SpringLayout.EAST, browse);

        // The pass phrase label sits 12 px below the file field while its own field sits 8 px
        // below, so the label starts 4 px lower than the field.
        sl.putConstraint(SpringLayout.NORTH, passwordLabel, 12, SpringLayout.SOUTH, fileToDecrypt);
        sl.putConstraint(SpringLayout.WEST, passwordLabel, 8, SpringLayout.WEST, getContentPane());

        sl.putConstraint(SpringLayout.NORTH, password, 8, SpringLayout.SOUTH, fileToDecrypt);
        // A zero offset from the file field's west edge keeps both text fields in one column.
        sl.putConstraint(SpringLayout.WEST, password, 0, SpringLayout.WEST, fileToDecrypt);

        // Decrypt copies Browse's left and right edges, so both buttons share a width, and its top
        // lines up with the pass phrase field.
        sl.putConstraint(SpringLayout.NORTH, decrypt, 0, SpringLayout.NORTH, password);
        sl.putConstraint(SpringLayout.EAST, decrypt, 0, SpringLayout.EAST, browse);
        sl.putConstraint(SpringLayout.WEST, decrypt, 0, SpringLayout.WEST, browse);

        sl.putConstraint(SpringLayout.NORTH, progress, 8, SpringLayout.SOUTH, password);
        sl.putConstraint(SpringLayout.WEST, progress, 8, SpringLayout.WEST, getContentPane());
        // The -8 offset puts the bar's east edge 8 px inside the pane, matching the 8 px margin on
        // the west side.
        sl.putConstraint(SpringLayout.EAST, progress, -8, SpringLayout.EAST, getContentPane());

        // Pinning the pane's south edge 8 px under the bar gives the layout a full height as well
        // as a width.
        sl.putConstraint(SpringLayout.SOUTH, getContentPane(), 8, SpringLayout.SOUTH, progress);

        sl.layoutContainer(getContentPane());

        // The bar starts at zero with a placeholder string until the first progress callback
        // arrives.
        progress.setValue(0);
        progress.setString("--");

        fileToDecrypt.requestFocus();
    }

    /**
     * The decryption routine is run in a new thread to ensure the UI doesn't
     * lock on the applet.
     */
    private void decrypt()
    {
        // The thread reads both text fields when it runs and passes them to PassPhrase.decrypt,
        // which overwrites the chosen file with its decrypted contents.
        Thread decryptor = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    PassPhrase.decrypt(
                            fileToDecrypt.getText(),
                            password.getText(),
                            new ProgressUpdate()
                            {
                                // This is called on the decryption thread, and Swing components
                                // must be changed on the event thread, so the update is queued
                                // with invokeLater rather than applied here.
                                public void cryptProgress(long bytesConverted, long totalToConvert, final int percentCompleted)
                                {
                                    Runnable updator = new Runnable()
                                    {
                                        public void run()
                                        {
                                            progress.setValue(percentCompleted);
                                            progress.setString(percentCompleted + "%");
                                        }
                                    };
                                    SwingUtilities.invokeLater(updator);
                                }
                            });
                }
                catch (Exception e)
                {
                    // A failure is only printed to standard error, and the bar keeps its last
                    // value.
                    e.printStackTrace();
                }
            }
        };
        decryptor.start();
    }
}
