/*
 * Reads a key/value configuration file into a map, publishes each changed key as an event, passes
 * it to registered PropertyChangeListeners, and watches the file on a background thread. init
 * picks the file path and creates the map and listener list, so it must run before start. start
 * loads the file once on the calling thread and then starts the watcher, which polls the file's
 * modification time and calls reloadConfigurationValues when it changes. That method parses every
 * line into a fresh map and merges it into the shared map, which readers reach through getKeySet
 * and getValue under the map's lock. pause and stop both end the watcher.
 */
package com.talveno.tunnel.services.configuration;

import com.talveno.tunnel.services.Service;
import com.talveno.tunnel.services.event.EventService;
import com.talveno.tunnel.services.event.events.DDSConfigurationInfo;
import com.talveno.tunnel.services.event.events.PrivateError;
import com.talveno.tunnel.services.event.events.ThreadFinished;
import com.talveno.tunnel.services.event.events.ThreadStarted;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DDSConfigurationService implements Service {

    /**
     * Keys for the parsed structures: ProtocolServers maps a protocol name to a map holding
     * ClientPort and/or ServerPort, Relays maps a relayed host to a map holding RelayTarget and
     * RelayPort, and TraceComp holds a String array.
     */
    public static String PROTOCOL_SERVERS = "ProtocolServers";
    public static String CLIENT_PORT = "ClientPort";
    public static String SERVER_PORT = "ServerPort";
    public static String PORT_TYPE = "PortType";
    public static String RELAY_ENTRIES = "Relays";
    public static String RELAYED_HOST = "RelayedHost";
    public static String RELAY_TARGET = "RelayTarget";
    public static String RELAY_PORT = "RelayPort";
    public static String TRACE_COMPONENTS = "TraceComp";

    private String ddsConfigFilename;
    /**
     * Current configuration, replaced key by key on reload; writes and the public getters lock on
     * the map itself.
     */
    private HashMap<String, Object> properties;

    private Thread filesystemWatcher;
    private boolean running;
    private List<PropertyChangeListener> propertyChangeListeners;

    /**
     * Separator for the generic rule: a line "Name is value" stores value under the text left of
     * the first " is ".
     */
    private static String IS = " is ";
    /**
     * Each pattern must match a whole line (Matcher.matches), so a line with extra leading or
     * trailing text is handled only by the generic " is " rule.
     */
    private static String RELAY_ENTRY = "HTTP relay for (\\S+) is (\\S+) port=(\\d+)";
    private static String SERVER_FOR_PROTOCOL = "Protocol server for (\\w+) uses port (\\d+)";
    private static String CLIENT_FOR_PROTOCOL = "Protocol client for (\\w+) uses port (\\d+)";
    private static String COMPONENT_TRACE = "Components to trace: (.*)";

    /**
     * Builds a fresh map from the file and then compares it with the current one. Any read failure,
     * or a port number beyond int range, is published as PrivateError and the current
     * configuration stays as it is.
     */
    public void reloadConfigurationValues() {
        // Parsing goes into a separate map, so a failed read leaves the current configuration
        // untouched.
        HashMap<String, Object> newProperties = new HashMap<>();
        try (BufferedReader input = new BufferedReader(new FileReader(ddsConfigFilename))) {
            String line = null;
            // Every line goes through all four rules, so a relay line such as "HTTP relay for
            // hostA is hostB port=8080" also yields the plain key "HTTP relay for hostA" with the
            // value "hostB port=8080".
            while ((line = input.readLine()) != null) {
                matchProtocol(line, newProperties);
                matchRelay(line, newProperties);
                matchComponentTrace(line, newProperties);
                int isStart = line.indexOf(IS);
                if (isStart != -1) {
                    String value = line.substring(isStart + IS.length());
                    // Surrounding double quotes are stripped before the number test, so a quoted
                    // 42 is stored as Integer 42 and a quoted abc as the String abc.
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    try {
                        // Numeric values become Integer; anything else, including numbers beyond
                        // int range, stays a String. A later line with the same key overwrites an
                        // earlier one.
                        newProperties.put(line.substring(0, isStart), Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        newProperties.put(line.substring(0, isStart), value);
                    }
                }
            }
        } catch (Exception e) {
            EventService.publishEvent(PrivateError.class, this, e);
            return;
        }
        // Now update the properties map while sending out property change events
        Object oldVal;
        Object newVal;
        // First handle new/changed properties
        for (String key : newProperties.keySet()) {
            newVal = newProperties.get(key);
            oldVal = properties.get(key);
            if (oldVal == null || !oldVal.equals(newVal)) {
                synchronized (properties) {
                    properties.put(key, newVal);
                }
                EventService.publishEvent(DDSConfigurationInfo.class, this, key, oldVal, newVal);
                // Iterating the CopyOnWriteArrayList lets other threads add or remove listeners
                // meanwhile without a ConcurrentModificationException.
                for (PropertyChangeListener listener : propertyChangeListeners) {
                    listener.propertyChange(new PropertyChangeEvent(this, key, oldVal, newVal));
                }
            }
        }
        // Now handle removed properties
        for (String key : getKeySet()) {
            newVal = newProperties.get(key);
            oldVal = properties.get(key);
            if (newVal == null) {
                synchronized (properties) {
                    properties.remove(key);
                }
                EventService.publishEvent(DDSConfigurationInfo.class, this, key, oldVal, newVal);
                for (PropertyChangeListener listener : propertyChangeListeners) {
                    listener.propertyChange(new PropertyChangeEvent(this, key, oldVal, newVal));
                }
            }
        }
    }

    /**
     * Example: "Components to trace: net io" stores TraceComp as [net, io]. Extra spaces after the
     * colon leave an empty first element, and the last such line in the file wins.
     */
    private void matchComponentTrace(String line, HashMap<String, Object> newProperties) {
        Pattern p = Pattern.compile(COMPONENT_TRACE);
        Matcher m = p.matcher(line);
        if (m.matches() && m.groupCount() == 1) {
            String[] components = m.group(1).split("\\s+");
            newProperties.put(TRACE_COMPONENTS, components);
        }
    }

    /**
     * Example: "HTTP relay for hostA is hostB port=8080" stores Relays{hostA={RelayTarget=hostB,
     * RelayPort=8080}}; a later line for the same host replaces that block.
     */
    private void matchRelay(String line, HashMap<String, Object> newProperties) {
        Pattern p = Pattern.compile(RELAY_ENTRY);
        Matcher m = p.matcher(line);
        if (m.matches() && m.groupCount() == 3) {
            String relayFor = m.group(1);
            String target = m.group(2);
            // \d+ guarantees digits, but a number beyond int range throws NumberFormatException,
            // and that ends the read and keeps the current configuration.
            Integer port = new Integer(m.group(3));  // Should always work

            HashMap<String, Object> relayBlock = new HashMap<>();
            relayBlock.put(RELAY_TARGET, target);
            relayBlock.put(RELAY_PORT, port);
            @SuppressWarnings("unchecked")
            HashMap<String, Object> relayEntries = (HashMap<String, Object>) newProperties.get(RELAY_ENTRIES);
            if (relayEntries == null) {
                relayEntries = new HashMap<>();
                newProperties.put(RELAY_ENTRIES, relayEntries);
            }
            relayEntries.put(relayFor, relayBlock);
        }
    }

    /**
     * For example, "Protocol server for HTTP uses port 8080" gives
     * ProtocolServers{Http={ServerPort=8080}}, and "Protocol client for HTTP uses port 8081"
     * adds ClientPort=8081 to the same entry.
     */
    private void matchProtocol(String line, HashMap<String, Object> newProperties) {
        Pattern p = Pattern.compile(SERVER_FOR_PROTOCOL);
        Matcher m = p.matcher(line);
        // client is true only when the server pattern fails and the client pattern matches. m then
        // holds whichever matcher was tried last, so the check below sees the client result.
        boolean client = !m.matches() && (m = Pattern.compile(CLIENT_FOR_PROTOCOL).matcher(line)).matches();
        if (m.matches() && m.groupCount() == 2) {
            String protocol = m.group(1);
            Integer port = new Integer(m.group(2)); // Should always work
            // Normalize capitalization
            protocol = protocol.substring(0, 1).toUpperCase()
                    + protocol.substring(1).toLowerCase();

            @SuppressWarnings("unchecked")
            HashMap<String, Object> protocolServers = (HashMap<String, Object>) newProperties.get(PROTOCOL_SERVERS);
            if (protocolServers == null) {
                protocolServers = new HashMap<>();
                newProperties.put(PROTOCOL_SERVERS, protocolServers);
            }
            @SuppressWarnings("unchecked")
            HashMap<String, Object> protocolBlock = (HashMap<String, Object>) protocolServers.get(protocol);
            if (protocolBlock == null) {
                protocolBlock = new HashMap<>();
                protocolServers.put(protocol, protocolBlock);
            }
            protocolBlock.put(client ? CLIENT_PORT : SERVER_PORT, port);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeListeners.add(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeListeners.remove(l);
    }

    /**
     * The keys are copied under the lock, so callers can iterate while a reload changes the map.
     */
    public Set<String> getKeySet() {
        synchronized (properties) {
            return new HashSet<>(properties.keySet());
        }
    }

    public Object getValue(String key) {
        synchronized (properties) {
            return properties.get(key);
        }
    }

    @Override
    public void init() throws Exception {
        // Creates the structures every other method uses, so init must come before start and
        // before any listener registration.
        properties = new HashMap<>();
        propertyChangeListeners = new CopyOnWriteArrayList<>();
        // The system path is tried first, then a path relative to the working directory; if
        // neither exists, init fails.
        ddsConfigFilename = "/etc/dds.conf";
        if (!new File(ddsConfigFilename).exists()) {
            ddsConfigFilename = "../../dds.cfg";
            if (!new File(ddsConfigFilename).exists()) {
                throw new Exception("Cannot find config file");
            }
        }
    }

    @Override
    public void pause() {
        // Clearing running ends the watcher loop at its next check, and the interrupt cuts the
        // two-second sleep short.
        running = false;
        if (filesystemWatcher != null && filesystemWatcher.isAlive()) {
            filesystemWatcher.interrupt();
        }
    }

    @Override
    public void start() {
        // Loads synchronously so values are available as soon as start returns; a read failure is
        // only published, and the watcher still starts.
        reloadConfigurationValues();
        // A thread already started (and ended by pause or stop) cannot be started again.
        if (filesystemWatcher == null || filesystemWatcher.getState() != Thread.State.NEW) {
            // Inside run, this is the Thread object, so ThreadStarted and ThreadFinished carry the
            // thread as their first detail, followed by its name.
            filesystemWatcher = new Thread("DDSConfigurationService") {
                @Override
                public void run() {
                    EventService.publishEvent(ThreadStarted.class, this, Thread.currentThread().getName());
                    reload();
                    EventService.publishEvent(ThreadFinished.class, this, Thread.currentThread().getName());
                }
            };
        }
        // Set before starting the thread so its loop does not exit at once.
        running = true;
        filesystemWatcher.start();
    }

    @Override
    public void stop() {
        // Same as pause; start can resume the service after either one.
        running = false;
        if (filesystemWatcher != null && filesystemWatcher.isAlive()) {
            filesystemWatcher.interrupt();
        }
    }

    /**
     * Polls every 2000 ms. File.lastModified returns 0 for a missing file, so deleting the file
     * counts as a change; the reload then fails and publishes PrivateError.
     */
    protected void reload() {
        File cfg = new File(ddsConfigFilename);
        long lastModified = cfg.lastModified();
        while (running) {
            try {
                if (cfg.lastModified() != lastModified) {
                    // Unlike the per-key events, this DDSConfigurationInfo carries the new and old
                    // modification dates.
                    EventService.publishEvent(DDSConfigurationInfo.class, this, new Date(cfg.lastModified()), new Date(lastModified));
                    lastModified = cfg.lastModified();
                    reloadConfigurationValues();
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    break;
                }
            } catch (Throwable t) {
                // Any other failure is published and polling continues.
                EventService.publishEvent(PrivateError.class, this, t);
            }
        }
    }


}
