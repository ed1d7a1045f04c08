package com.talveno.jsf.services.serverconnection;

import com.talveno.jsf.services.Service;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.DebugInfoEvent;
import com.talveno.jsf.services.event.events.InactivityTimeoutExpired;
import com.talveno.jsf.services.event.events.PrivateError;
import com.talveno.jsf.services.event.events.ThreadFinished;
import com.talveno.jsf.services.event.events.ThreadStarted;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Server side connection service that reaps inactive connections.
 */
public class ServerConnectionService implements Service, PropertyChangeListener
{
    //
    // Public constants
    //
    public static int SESSION_ID_LENGTH = 20;

    //
    // Private data
    //
    private boolean running;
    private Thread reaper;
    private Runnable reaperBody;
    private HashMap<String,ServerConnection> connectionList;

    /**
     * This is here to satisfy the interface definition
     */
    @Override
    public void healthCheck()
    {
    }

    @Override
    public void init() throws Exception
    {
        // Connection list
        connectionList = new HashMap<String,ServerConnection>();
        reaper = new Thread("ServerConnectionService Reaper")
        {
            @Override
            public void run()
            {
                EventService.publishEvent(ThreadStarted.class,Thread.currentThread().getName());
                try
                {
                    reaper();
                }
                catch (Throwable e)
                {
                    EventService.publishEvent(PrivateError.class,e);
                }
                EventService.publishEvent(ThreadFinished.class,Thread.currentThread().getName());
            }
        };
        reaperBody = reaper;
    }

    @Override
    public void pause()
    {
        // Signal all the threads to stop
        running = false;
        reaper.interrupt();
    }

    @Override
    public void start()
    {
        // Run now
        running = true;

        // Start the service; a thread runs only once, so after a pause a new one runs the reaper
        if (reaper.getState() != Thread.State.NEW)
        {
            reaper = new Thread(reaperBody, reaper.getName());
        }
        reaper.start();
    }

    @Override
    public void stop()
    {
        // Stop the service
        pause();

        // Release all the entries
        HashMap<String,ServerConnection> oldList = connectionList;
        connectionList = null;
        if (oldList != null)
        {
            for (ServerConnection entry : oldList.values())
            {
                entry.terminate();
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
    }

    /**
     * Returns a new connection
     * @return A new server connection or null if the service is not running
     */
    public synchronized ServerConnection getConnection()
    {
        if (running)
        {
            String sessionId = generateSessionId();
            ServerConnection connection = new ServerConnection(this,sessionId);
            connectionList.put(sessionId,connection);
            return connection;
        }
        return null;
    }

    /**
     * Return the connection associated with the session id
     * @param sessionId A string identifying the connection of interest
     * @return The server connection for the session id or null if it does not exist
     */
    public synchronized ServerConnection getConnection (String sessionId)
    {
        return connectionList == null ? null : connectionList.get(sessionId);
    }

    /**
     * Remove the connection from the list
     * @param connection The connection to remove
     */
    synchronized void removeConnection (ServerConnection connection)
    {
        EventService.publishEvent(DebugInfoEvent.class,"Removing session",connection,connection.getSessionId());
        if (connectionList != null)
            connectionList.remove(connection.getSessionId());
    }

    //
    // Private methods
    //

    /**
     * Generate a session id that is unique
     * @return A unique session id
     */
    private synchronized String generateSessionId()
    {
        String sessionId = null;
        boolean unique = false;
        while (!unique)
        {
            SecureRandom r = new SecureRandom();
            byte[] raw = new byte[SESSION_ID_LENGTH];
            r.nextBytes(raw);
            for (int i=0;i<raw.length;i++)
            {
                // Map each byte onto the 64 printable ASCII characters
                // from space (32) to underscore (95)
                raw[i] = (byte) (((raw[i] + 128) % 64) + 32);
            }
            sessionId = new String (raw);
            unique = connectionList.get(sessionId) == null;
        }
        return sessionId;
    }

    /**
     * Are we still active?
     * @param sessionId The id to verify
     * @return true if the session is still alive
     */
    public synchronized boolean isSessionCurrent(String sessionId)
    {
        long now = System.currentTimeMillis();
        if (connectionList != null)
        {
            for (ServerConnection connection : connectionList.values())
            {
                if (connection.getSessionId().equals(sessionId))
                {
                    if ((now - connection.getLastAccessTime()) < 15000)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void reaper()
    {
        // A reaper replaced by start after a pause ends here.
        while (running && reaper == Thread.currentThread())
        {
            try
            {
                long now = System.currentTimeMillis();
                if (connectionList != null)
                {
                    for (ServerConnection connection : connectionList.values())
                    {
                        // Timed out?  Only one connection is reaped per pass
                        if ((now - connection.getLastAccessTime()) > 15000)
                        {
                            EventService.publishEvent(InactivityTimeoutExpired.class, now, connection.getLastAccessTime(), connection.getSessionId());
                            connection.terminate();
                            break;
                        }
                    }
                }
                Thread.sleep(5000);
            }
            catch (Throwable e)
            {
                EventService.publishEvent(PrivateError.class,e);
            }
        }
    }

    @Override
    public String getAdvertisedCapability ()
    {
        return getClass().getSimpleName();
    }
}
