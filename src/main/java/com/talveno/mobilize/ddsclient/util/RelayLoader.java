/*
 * Finds the relays configured for one target host and parses them into Relay objects. Set the host
 * through setTargetPcHost before calling loadRelays, because the host is built into the line
 * prefixes being matched. loadRelays scans the DDS configuration lines, stops at the first line
 * that starts with a host-specific or wildcard prefix, and hands the rest of that line to
 * extractRelays.
 */
package com.talveno.mobilize.ddsclient.util;

import com.talveno.mobilize.ddsclient.core.Relay;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class RelayLoader {
	private String targetPcHost;
	
	public void setTargetPcHost(String targetPcHost) {
		this.targetPcHost = targetPcHost;
	}

	public List<Relay> loadRelays() {
		DCLogger.debug(this.getClass(), "loading relays for " + targetPcHost);
		List<Relay> relays = new ArrayList<Relay>();
		List<String> ddsCfgLines = new ArrayList<String>();

		try {
			ddsCfgLines = DdsConfigLoader.instance().loadDdsCfg();
		}
		catch (Exception ex) {
			// A failed config load leaves the line list empty, so the method returns no relays
			// instead of throwing.
			DCLogger.warning(this.getClass(), "caught exception and will try to connect pc without relays. ex: " + ex);
		}

		String hostProxyIndicator = "Proxy for " + targetPcHost + " is";
		String hostProxiesIndicator = "Proxies for " + targetPcHost + " are";
		String anyHostProxyIndicator = "Proxy for * is";
		String anyHostProxiesIndicator = "Proxies for * are";

		// The first matching line wins, so a wildcard line placed above a host-specific one takes
		// precedence.
		for (String line : ddsCfgLines) {
			boolean bFound = false;
			String indicator = "";

			if (line.startsWith(hostProxyIndicator)) {
				bFound = true;
				indicator = hostProxyIndicator;
			}
			else if (line.startsWith(hostProxiesIndicator)) {
				bFound = true;
				indicator = hostProxiesIndicator;
			}
			else if (line.startsWith(anyHostProxyIndicator)) {
				bFound = true;
				indicator = anyHostProxyIndicator;
			}
			else if (line.startsWith(anyHostProxiesIndicator)) {
				bFound = true;
				indicator = anyHostProxiesIndicator;
			}

			if (bFound) {
				String strRelays = line.substring(indicator.length(), line.length());
				relays = extractRelays(strRelays);
				break;
			}
		}

		return relays;
	}

	private List<Relay> extractRelays(String strRelays) {
		List<Relay> relays = new ArrayList<Relay>();

		// example: relay.example port=44, 203.0.113.5 port=55000
		strRelays = strRelays.trim();
		StringTokenizer tokens = new StringTokenizer(strRelays, ",");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken().trim();
			// Each entry must be a host, one space, then "port=" and a number. For "relay.example
			// port=44" the space is at index 13, giving host "relay.example" and port "44". An
			// entry with no space, or with a non-numeric port, throws.
			int index = token.indexOf(" ");

			String hostName = token.substring(0, index).trim();
			String port = token.substring(index + 1 + "port=".length(), token.length()).trim();

			Relay relay = new Relay(hostName, Integer.parseInt(port));
			DCLogger.debug(this.getClass(), "relay: " + relay.toText());
			relays.add(relay);
		}
		return relays;
	}
}
