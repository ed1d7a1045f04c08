/*
 * Manages the registry of Acceptors as a Service. start registers with the DDS configuration
 * service for change events and builds acceptors from the current protocol servers map. pause,
 * stop and the connection counters fan out over the registry. Later configuration changes are
 * applied on a background thread that compares the old and new maps entry by entry, and Acceptor
 * in client mode looks up acceptors here by their suffixed keys.
 */
package com.talveno.tunnel.services.acceptor;

import com.talveno.tunnel.BootStrap;
import com.talveno.tunnel.services.Service;
import com.talveno.tunnel.services.configuration.DDSConfigurationService;
import com.talveno.tunnel.services.event.EventService;
import com.talveno.tunnel.services.event.events.CannotStartAcceptorExceptionEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates one server acceptor per entry in the protocol servers configuration, keyed "<protocol>
 * Server", plus a client acceptor keyed "<protocol> Client" for an entry with a client port. It
 * rebuilds changed entries when that configuration changes.
 */
public class AcceptorService implements Service, PropertyChangeListener {
	/**
	 * Keys carry a " Server" or " Client" suffix, and a put for an existing key replaces the
	 * previous acceptor.
	 */
	private HashMap<String, Acceptor> acceptors;
	private HashMap<String, HashMap<String,Object>> protocolServers;
	private List<PropertyChangeListener> propertyChangeListeners;
	
	/**
	 * Must run before any other method, since every other method dereferences these fields.
	 */
	public void init() {
		acceptors = new HashMap<String, Acceptor>();
		propertyChangeListeners = new CopyOnWriteArrayList<PropertyChangeListener>();
	}

	public void pause() {
		for (String key : acceptors.keySet()) {
			Acceptor temp = acceptors.get(key);
			if (temp != null) {
				temp.pause();
			}
		}
	}

	public void start() {
		DDSConfigurationService dcs = (DDSConfigurationService)(BootStrap.getInstance().getService(DDSConfigurationService.class.getName()));
		dcs.addPropertyChangeListener(this);
		configureListenerPorts();
	}

	public void stop() {
		for (String key : acceptors.keySet()) {
			Acceptor temp = acceptors.get(key);
			if (temp != null) {
				temp.stop();
			}
		}
	}
	
	public int getAcceptorCount() {
		return acceptors.size();
	}
	
	@SuppressWarnings("unchecked")
	public HashMap<String,Acceptor> getAcceptors() {
		// Shallow copy: callers can add or remove keys without affecting the registry, but the
		// Acceptor objects are the live ones.
		return (HashMap<String, Acceptor>)acceptors.clone();
	}
	
	public int getActiveConnectionCount() {
		int count = 0;
		for (String key : acceptors.keySet()) {
			Acceptor temp = acceptors.get(key);
			if (temp != null) {
				count += temp.getActiveConnectionCount();
			}
		}
		
		return count;
	}

	/**
	 * The argument is a full registry key such as "X Server"; a bare protocol name matches nothing
	 * and yields 0.
	 */
	public int getActiveConnectionCount(String protocol) {
		int count = 0;
		Acceptor temp = acceptors.get(protocol);
		if (temp != null) {
			count += temp.getActiveConnectionCount();
		}
		
		return count;
	}
	
	public Acceptor getAcceptor(String key) {
		return acceptors.get(key);
	}

	@SuppressWarnings("unchecked")
	private void configureListenerPorts() {
		DDSConfigurationService dcs = (DDSConfigurationService) (BootStrap.getInstance()
				.getService(DDSConfigurationService.class.getName()));

		protocolServers = (HashMap<String, HashMap<String,Object>>) dcs
				.getValue(DDSConfigurationService.PROTOCOL_SERVERS);
		
		// With no protocol servers section, no acceptors are created and the field stays null.
		if ( protocolServers == null ) {
			return;
		}

		for (String protoName : protocolServers.keySet()) {
			HashMap<String, Object> serverConfig = protocolServers.get(protoName);
			configureAcceptor(protoName, serverConfig);
		}
	}

	/**
	 * Create the acceptor
	 */
	private void configureAcceptor(String protoName,
			HashMap<String, Object> serverConfig) {
		// Create the acceptor, since it will start automatically
		Acceptor acceptor;
		try {
			// The server acceptor is created first. If the client acceptor then fails, the server
			// one stays registered and the event still names the server port. Only IOException is
			// caught, so a missing or non-Integer port entry propagates.
			acceptor = new Acceptor(
					protoName,
					true,
					(String) serverConfig.get(DDSConfigurationService.PORT_TYPE),
					((Integer) serverConfig.get(DDSConfigurationService.SERVER_PORT))
							.intValue());
			acceptors.put(protoName + " Server", acceptor);
			// An entry with a client port also gets the client-mode acceptor.
			if (serverConfig.get(DDSConfigurationService.CLIENT_PORT) != null) {
				acceptors.put(protoName + " Client", new Acceptor(protoName, false,
						(String) serverConfig.get(DDSConfigurationService.PORT_TYPE),
						((Integer) serverConfig.get(DDSConfigurationService.CLIENT_PORT)).intValue()));
			}
		} catch (IOException e) {
			EventService.publishEvent(CannotStartAcceptorExceptionEvent.class,
					protoName, (String) serverConfig.get(DDSConfigurationService.PORT_TYPE),
					((Integer) serverConfig.get(DDSConfigurationService.SERVER_PORT))
							.intValue(), e);
		}
	}

	public void propertyChange(final PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals(DDSConfigurationService.PROTOCOL_SERVERS)) {
			// A first configuration, with no old value, is applied synchronously on the notifying
			// thread, as start does.
			if (evt.getOldValue() == null) {
				configureListenerPorts();
				return;
			}
			
			// The reconfiguration runs on its own thread
			new Thread("Acceptor reconfiguration"){
				@SuppressWarnings("unchecked")
				public void run() {
					HashMap<String, HashMap<String, Object>> oldConfig = (HashMap<String, HashMap<String, Object>>) evt
							.getOldValue();
					HashMap<String, HashMap<String, Object>> newConfig = (HashMap<String, HashMap<String, Object>>) evt
							.getNewValue();
					HashMap<String, Object> oldServerConfig;
					HashMap<String, Object> newServerConfig;

					// A protocol gone from the file, or the whole section gone (null), loses its
					// acceptors.
					for (String protoName : oldConfig.keySet()) {
						if (newConfig == null || newConfig.get(protoName) == null) {
							for (String mode : new String[] {" Client", " Server"}) {
								Acceptor removed = acceptors.remove(protoName + mode);
								if (removed != null) {
									// pause only stops accepting, so connections already open
									// through a removed acceptor keep running.
									removed.pause();
								}
							}
						}
					}
					if (newConfig == null) {
						return;
					}
					for (String protoName : newConfig.keySet()) {
						newServerConfig = newConfig.get(protoName);
						oldServerConfig = oldConfig.get(protoName);
						if (oldServerConfig == null) {
							configureAcceptor(protoName, newServerConfig);
						} else {
							// equals on the two maps compares every key and value, so any changed
							// setting triggers a pause and rebuild, while an identical entry keeps
							// its acceptors running.
							if (!oldServerConfig.equals(newServerConfig)) {
								// The configuration changed: pause the existing acceptors
								// and recreate them with the new configuration
								Acceptor clientAcceptor = acceptors.get(protoName + " Client");
								Acceptor serverAcceptor = acceptors.get(protoName + " Server");
								
								if (clientAcceptor != null) {
									clientAcceptor.pause();
								}
								if (serverAcceptor != null) {
									serverAcceptor.pause();
								}
								
								// Wait a second before recreating the acceptors
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {}
								
								// When the new entry lacks a client port, configureAcceptor writes
								// only the server key, so the paused client acceptor stays
								// registered.
								configureAcceptor(protoName, newServerConfig);
							}
						}
					}
				}
			}.start();
		}
	}
	
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		propertyChangeListeners.add(pcl);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		propertyChangeListeners.remove(pcl);
	}

}
