package com.talveno.mobilize.ddsclient.core;

/**
 * One relay from a dds.cfg proxy line: a host and its port.
 */
public class Relay {

	private String host;
	private int port;

	public Relay(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Returns the relay in the form of the config line, as in "relay.example port=44".
	 */
	public String toText() {
		return host + " port=" + port;
	}
}
