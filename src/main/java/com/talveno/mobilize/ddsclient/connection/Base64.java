package com.talveno.mobilize.ddsclient.connection;

/**
 * Standard Base64 text, with no line breaks.
 */
public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
