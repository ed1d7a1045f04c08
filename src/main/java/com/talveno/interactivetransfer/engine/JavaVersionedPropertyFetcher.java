package com.talveno.interactivetransfer.engine;

import java.net.InetAddress;
import java.util.Properties;

/**
 * Client facts sent to the agent, found with the APIs of a Java version.
 */
public interface JavaVersionedPropertyFetcher {

    public Properties getProperties(InetAddress boundAddress);

    public Properties getProperties();
}
