/*
 * Stand-in for a browser's applet host (the Java plug-in and appletviewer are gone from JDK 17).
 * It does the browser's part and no more: a JFrame holding the applet, an AppletStub giving the
 * name=value parameters of the command line (names matched case-insensitively), a minimal
 * AppletContext (showStatus and showDocument print), init()/start(), and stop()/destroy() when
 * the window closes.
 *
 *   AppletHost <appletClass> [name=value ...] [-size WxH]
 */
package com.talveno.stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

@SuppressWarnings({"deprecation", "removal"})
public class AppletHost implements AppletStub, AppletContext
{
    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Map<String, InputStream> streams = new HashMap<String, InputStream>();
    private Dimension size;
    private boolean active;
    public Applet applet;
    public JFrame frame;
    public boolean exitOnClose;

    /** Reads the arguments after the applet class: name=value pairs and -size WxH. */
    public AppletHost(String[] args)
    {
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-size") && i + 1 < args.length)
            {
                String[] wh = args[++i].toLowerCase(Locale.ROOT).split("x");
                size = new Dimension(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
            }
            else if (args[i].indexOf('=') > 0)
            {
                int eq = args[i].indexOf('=');
                parameters.put(args[i].substring(0, eq).toLowerCase(Locale.ROOT), args[i].substring(eq + 1));
            }
        }
    }

    /** Creates the applet on the event thread, shows it in a frame, then runs init() and start(). */
    public Applet open(String appletClass) throws Exception
    {
        final Class<?> type = Class.forName(appletClass);
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                applet = (Applet) type.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
            applet.setStub(this);
            frame = new JFrame(appletClass);
            frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    close();
                }
            });
            frame.getContentPane().add(applet);
            applet.init();
            if (size != null)
            {
                frame.getContentPane().setPreferredSize(size);
            }
            frame.pack();
            frame.setVisible(true);
            active = true;
            applet.start();
        });
        return applet;
    }

    /** What the browser does when the page goes: stop(), destroy(), and the window closes. */
    public void close()
    {
        if (active)
        {
            active = false;
            applet.stop();
            applet.destroy();
        }
        frame.dispose();
        if (exitOnClose)
        {
            System.exit(0);
        }
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("Usage: AppletHost <appletClass> [name=value ...] [-size WxH]");
            System.exit(1);
        }
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        AppletHost host = new AppletHost(rest);
        host.exitOnClose = true;
        host.open(args[0]);
    }

    // AppletStub

    public boolean isActive()
    {
        return active;
    }

    // A browser gives the URL of the page here, but this stub gives the JVM's working directory as
    // a file: URL, so relative URLs resolve against that folder.
    public URL getDocumentBase()
    {
        try
        {
            return new File(".").getAbsoluteFile().toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // A browser gives the folder the applet's classes came from, which can differ from the page,
    // but here the code base is always the document base.
    public URL getCodeBase()
    {
        return getDocumentBase();
    }

    public String getParameter(String name)
    {
        return parameters.get(name.toLowerCase(Locale.ROOT));
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width, int height)
    {
        frame.getContentPane().setPreferredSize(new Dimension(width, height));
        frame.pack();
    }

    // AppletContext

    public AudioClip getAudioClip(URL url)
    {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url)
    {
        return java.awt.Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name)
    {
        // Only this host's one applet can be found, and only when the name equals its "name"
        // parameter, ignoring case, whereas a browser page can hold several applets.
        return name.equalsIgnoreCase(getParameter("name")) ? applet : null;
    }

    public Enumeration<Applet> getApplets()
    {
        // The enumeration always holds just this host's applet, and that element is null before
        // open() has made it.
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url)
    {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target)
    {
        System.out.println("showDocument: " + url + " " + target);
    }

    public void showStatus(String status)
    {
        System.out.println("status: " + status);
    }

    public void setStream(String key, InputStream stream)
    {
        streams.put(key, stream);
    }

    public InputStream getStream(String key)
    {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys()
    {
        return streams.keySet().iterator();
    }
}
