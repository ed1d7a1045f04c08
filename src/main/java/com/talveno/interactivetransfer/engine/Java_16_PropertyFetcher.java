/*
 * Extends the Java 1.5 fetcher by scanning the network interfaces that are up for the one holding
 * the bound address, and overwriting the address, host name, interface names and MAC address with
 * that interface's values. A failed scan leaves the base-class values in place.
 */
package com.talveno.interactivetransfer.engine;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Properties;

public class Java_16_PropertyFetcher extends Java_15_PropertyFetcher {

	public Properties getProperties(InetAddress boundAddress) {
		// boundAddress stays the caller's argument; the superclass fallback is not visible here,
		// so a null argument matches no interface.
		Properties properties = super.getProperties(boundAddress);

		// Determine MAC address
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while(e.hasMoreElements()) {
				NetworkInterface ni = e.nextElement();
				if (ni.isUp()) {
					Enumeration<InetAddress> addresses = ni.getInetAddresses();
					while (addresses.hasMoreElements()) {
						InetAddress address = addresses.nextElement();
						if (address.equals(boundAddress)) {
							// This is it
							properties.put("com.talveno.interactivetransfer.connection.interface.inet_address", address.getHostAddress());
							properties.put("com.talveno.interactivetransfer.connection.interface.inet_host_name", address.getCanonicalHostName());
							properties.put("com.talveno.interactivetransfer.connection.interface.name", ni.getName());
							properties.put("com.talveno.interactivetransfer.connection.interface.display_name", ni.getDisplayName());
							
							byte macAddressBytes[] = ni.getHardwareAddress();
							if (macAddressBytes != null) {
								StringBuffer macAddress = new StringBuffer();
								for (int i=0;i<macAddressBytes.length;i++) {
									if (i > 0) macAddress.append(":");
									// Adding 256 forces three hex digits, and dropping the first
									// leaves a zero-padded pair; for example byte 0x0A gives 266,
									// "10a" and then "0a".
									macAddress.append(Integer.toString((macAddressBytes[i]&0xFF)+256,16).substring(1));
								}
								properties.put("com.talveno.interactivetransfer.connection.interface.mac_address", macAddress.toString());
							}
							
							// This leaves only the address loop; the remaining interfaces are
							// still scanned.
							break;
						}
					}
				}
			}
		} catch (SocketException ignore) {
		} catch (Throwable oops) {
			oops.printStackTrace();
		}

		return properties;
	}

}
