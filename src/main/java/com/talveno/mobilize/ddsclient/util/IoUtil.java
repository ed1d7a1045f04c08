package com.talveno.mobilize.ddsclient.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream helpers.
 */
public class IoUtil {

	/**
	 * Reads the whole stream, in the platform default charset, and returns its lines untrimmed and
	 * without line terminators. The stream is closed at the end when close is true.
	 */
	public static List<String> readLines(InputStream in, boolean close) throws IOException {
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			if (close)
				in.close();
		}
		return lines;
	}
}
