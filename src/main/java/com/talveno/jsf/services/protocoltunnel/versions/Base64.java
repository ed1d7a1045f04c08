package com.talveno.jsf.services.protocoltunnel.versions;

import java.io.IOException;

/**
 * Base64 text of the tunnel packets that travel in a Cookie header. The option bit 16 selects
 * the URL-safe alphabet ('-' and '_'); the text is always a single line.
 */
public class Base64 {
	private static final int URL_SAFE = 16;

	public static String encodeBytes(byte[] source, int offset, int length, int options) {
		byte[] part = new byte[length];
		System.arraycopy(source, offset, part, 0, length);
		return encoder(options).encodeToString(part);
	}

	public static byte[] decode(String text, int options) throws IOException {
		try {
			return decoder(options).decode(text.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("Bad Base64 text: " + e.getMessage());
		}
	}

	private static java.util.Base64.Encoder encoder(int options) {
		return (options & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
	}

	private static java.util.Base64.Decoder decoder(int options) {
		return (options & URL_SAFE) != 0 ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder();
	}
}
