package com.talveno.mobilize.ddsclient.connection.udp;

import com.talveno.interactivetransfer.engine.UdpSession;
import com.talveno.mobilize.ddsclient.connection.Udp;

import java.io.IOException;
import java.net.InetSocketAddress;

public class UdpFactory {

	/**
	 * Creates an udp instance with the default session configuration
	 * 
	 * @param host
	 * @param port
	 * @return the udp instance
	 * @throws IOException
	 */
	public static Udp createUdp(String host, int port) throws IOException {

		return createUdp(new SessionConfig(), host, port);
	}
	
	public static Udp createUdp(SessionConfig sessionConfig, String host, int port) throws IOException {

		// create an udp instance and initialize the datacast control
		// record
		int timeoutInMicros = 30000000;
		// The session is connected inside newUdpSession, so this call blocks until connect returns
		// or the timeout expires.
		UdpSession udpSession = newUdpSession(sessionConfig, host, port, timeoutInMicros);

		Udp udp = new Udp((byte) 0, 0, "DCLogger", udpSession);
		// Nobody else holds the session: closing the Port ends it
		udp.setSessionOwner(true);

		return udp;

	}

	private static UdpSession newUdpSession(SessionConfig sessionConfig, String host, int port, int timeout) throws IOException {

		int streamCount = sessionConfig.getStreamCount();
		int agressiveness = sessionConfig.getAggressiveness();
		long maxBW = sessionConfig.getMaxBandwidth();
		long minBW = sessionConfig.getMinBandwidth();

		UdpSession session = UdpSession.initialize(streamCount, "DCLogger", "control", 0);

		session.setAggressiveness(agressiveness);
		session.setMaximumBandwidth(maxBW);
		session.setMinimumBandwidth(minBW);

		// the relay can be overridden through environment variables
		String udpRelayAddress = host;
		int  udpRelayPort = port;
		String globalRelayAddress = System.getenv("TALVENO_RELAY_ADDRESS");
		String strGlobalRelayPort = System.getenv("TALVENO_RELAY_PORT");
		
		// A non-numeric TALVENO_RELAY_PORT throws NumberFormatException out of createUdp.
		int globalRelayPort = (strGlobalRelayPort == null)? -1 : Integer.parseInt(strGlobalRelayPort);
		
		// The override applies only when both variables are set. If only one is set, it is ignored
		// and the caller's host and port are used as the relay.
		if (globalRelayAddress != null && globalRelayPort != -1) {
			udpRelayAddress = globalRelayAddress;
			udpRelayPort = globalRelayPort;
		} 
		
		session.setRelay(new InetSocketAddress(udpRelayAddress, udpRelayPort));

		// The connect target is always the caller's host and port, even when the relay was
		// overridden.
		session.connect(new InetSocketAddress(host, port), timeout);
		return session;

	}

}
