/*
 * Builds Properties describing the local network interface and the Java runtime. The interface
 * address and host name come from the bound address, or failing that the local host, or failing
 * that the loopback address; mac_address is always "unknown" here and is overwritten only by a
 * subclass that can read it.
 */
package com.talveno.interactivetransfer.engine;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class Java_15_PropertyFetcher implements JavaVersionedPropertyFetcher {
	public Properties getProperties(InetAddress boundAddress) {
		Properties properties = new Properties();
		
		properties.put("com.talveno.interactivetransfer.connection.interface.mac_address", "unknown");
		
		// InetAddress of client
		if (boundAddress == null) {
			try {
				boundAddress = InetAddress.getLocalHost();
			} catch (UnknownHostException caught) {
				try {
					boundAddress = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
				} catch (UnknownHostException noLoopback) {
					properties.put("com.talveno.interactivetransfer.connection.interface.inet_address", "unknown");
					properties.put("com.talveno.interactivetransfer.connection.interface.inet_host_name", "unknown");
					return properties;
				}
			}
		}
		properties.put("com.talveno.interactivetransfer.connection.interface.inet_address", boundAddress.getHostAddress());
		// getCanonicalHostName may perform a reverse DNS lookup and can be slow.
		properties.put("com.talveno.interactivetransfer.connection.interface.inet_host_name", boundAddress.getCanonicalHostName());

		return properties;
	}
	public Properties getProperties() {
		Properties properties = new Properties();
		properties.put("java.version", System.getProperty("java.version"));
		properties.put("os.name", System.getProperty("os.name"));
		properties.put("os.arch", System.getProperty("os.arch"));
		properties.put("os.version", System.getProperty("os.version"));
		return properties;
	}
}
