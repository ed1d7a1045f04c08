package com.talveno.jsf.services.protocoltunnel;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.Service;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.InactivityTimeoutExpired;
import com.talveno.jsf.services.event.events.PrivateError;
import com.talveno.jsf.services.event.events.ProtocolConnectionCreated;
import com.talveno.jsf.services.event.events.ThreadFinished;
import com.talveno.jsf.services.event.events.ThreadStarted;
import com.talveno.jsf.services.serverconnection.ServerConnectionService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.nio.channels.ClosedSelectorException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The protocol service creates and tracks the tunneled protocol connections,
 * and reaps connections that are closed or have been inactive too long.
 */
public class ProtocolService implements Service, PropertyChangeListener {
	/**
	 * Connections currently attached to the service
	 */
    private List<ProtocolConnection> connectionList;
	
	private boolean running;
	
	/**
	 * Thread that monitors active connections
	 */
	private Thread reaper;
	private Runnable reaperBody;

    /**
	 * The time to live for a connection without activity
	 */
	public static int MAX_KEEPALIVE = 20; // seconds
	
	
	public int getConnectionListCount(){
		return connectionList.size();
	}
	
	public long getCurrentThroughputRate() {
	    long result = 0;
	    
	    for (ProtocolConnection p : connectionList) {
	        result += p.getCurrentTransferRate();
	    }
	    
	    return result;
	}

	/**
	 * Creates a protocol connection on top of an accepted connection and registers it.
	 * @return the connection, or null if it could not be set up
	 */
	public ProtocolConnection attachConnection(String protocol, boolean isServer, AcceptedConnection acceptedConnection, String host, int port, 
	        String serverConnectionId) {
		ProtocolConnection connection = null;
		try {
			// Loaded by name; the class must have a public constructor taking the protocol String.
			Class<?> connectionClass = Class.forName("com.talveno.jsf.services.protocoltunnel.versions.ProtocolConnectionBaseImpl");
			Constructor<?> connectionConstructor = connectionClass.getConstructor(new Class[]{String.class});
			Object connectionObject = connectionConstructor.newInstance(protocol);
			if (!(connectionObject instanceof ProtocolConnection)){
				EventService.publishEvent(PrivateError.class, ProtocolConnection.class, connectionObject, serverConnectionId);
				return null;
			}
			connection = (ProtocolConnection) connectionObject;
			EventService.publishEvent(ProtocolConnectionCreated.class, connection, host, port, isServer, serverConnectionId);
			connection.setPeerHost(host);
			connection.setPeerPort(port);
			connection.setClient(!isServer);
			// Registered and listened to only after a successful setup, so a later CLOSED state
			// change removes it from the list.
			if (connection.setupServer(acceptedConnection, serverConnectionId)) {
				connectionList.add(connection);
				connection.addPropertyChangeListener(this);
			}
			else {
				return null;
			}
		}
		catch(java.lang.Exception oops) {
			// A closed selector is not published as an error.
			if(!(oops instanceof ClosedSelectorException)){
				EventService.publishEvent(PrivateError.class, ProtocolConnection.class, oops);
			}

			try {
				// connection is still null if the failure came before the cast; the catch absorbs
				// that.
				connection.terminate();
			} catch (Throwable ignore) {
				
			}
			return(null);
		}
		return(connection);
	}
	
	/**
	 * Initialize the service
	 */
	public void init() throws Exception {
		connectionList = new CopyOnWriteArrayList<ProtocolConnection>();
		reaper = new Thread("ProtocolService Reaper") {
			public void run() {
				EventService.publishEvent(ThreadStarted.class, Thread.currentThread().getName());
				try {
					reaper();
				} catch (Throwable fatal) {
					EventService.publishEvent(PrivateError.class, fatal);
				}
				EventService.publishEvent(ThreadFinished.class, Thread.currentThread().getName());
			}
		};
		reaperBody = reaper;
	}	

	/**
	 * Pause processing
	 */
	public void pause() {
		running = false;
		
		// Interrupt cuts the reaper's sleep short so it sees running false without waiting 5 s.
		reaper.interrupt();
	}

	/**
	 * Start processing
	 */
	public void start() { 
		running = true;

		// Daemon, so it does not keep the JVM alive. A Thread starts only once, so after a pause a
		// new one runs the reaper.
		if (reaper.getState() != Thread.State.NEW) {
			reaper = new Thread(reaperBody, reaper.getName());
		}
		reaper.setDaemon(true);
		reaper.start();
	}
	
	/**
	 * stop processing
	 */
	public void stop() {
		pause();
		for (ProtocolConnection p : connectionList) {
			p.terminate();
		}
		connectionList.clear();
	}
	
	/**
	 * propertyChange event responding to StateChange event of ProtocolConnection.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getNewValue() == ProtocolConnection.State.CLOSED) {
			ProtocolConnection p = (ProtocolConnection) evt.getSource();
			p.removePropertyChangeListener(this);
			connectionList.remove(p);
		}
	}

	public void healthCheck() {

	}

	/**
	 * Monitoring of connections in the service,
	 * cleaning up closed and unused connections
	 */
	private void reaper() {
        // 20 s keepalive plus 5 s grace = 25000 ms; with 5 s checks, an idle connection ends 25 to
        // 30 s after its last access.
        int keepaliveTimeout = MAX_KEEPALIVE * 1000 + 5000;

		ServerConnectionService serverConnectionService = (ServerConnectionService) BootStrap.getInstance().getService(ServerConnectionService.class);

		// A reaper replaced by start after a pause ends here.
		while(running && reaper == Thread.currentThread()) {
			try {
				Thread.sleep(5000);
			}
			catch(InterruptedException discard) {}

			long now = System.currentTimeMillis();
			// The copy-on-write list iterates a snapshot, so removing entries inside the loop is
			// allowed.
			for (ProtocolConnection connection : connectionList) {
				if (connection.getState() == ProtocolConnection.State.CLOSED) {
					try {
						connection.terminate();
					} catch (Throwable e) {
						EventService.publishEvent(PrivateError.class, e, connection);
					}

					connectionList.remove(connection);
					continue;
				}
				
				if(now - connection.getLastAccessTime() > keepaliveTimeout) {
				    
				    // The event is skipped for a current session, but the idle connection is
				    // terminated either way.
				    if (serverConnectionService == null || serverConnectionService.isSessionCurrent(connection.getSessionId()) == false) {
				        EventService.publishEvent(InactivityTimeoutExpired.class, now, connection.getLastAccessTime(),
				                connection.getSessionId(), connection);
				    }
					
					try {
						connection.terminate();
					} catch (Throwable e) {
						EventService.publishEvent(PrivateError.class, e, connection);
					}

					connectionList.remove(connection);
				}
			}
		}
	}

    public String getAdvertisedCapability() {
        return(getClass().getSimpleName());
    }

}
