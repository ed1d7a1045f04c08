package com.talveno.mobilize.ddsclient.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging of the ddsclient library over java.util.logging, one logger per calling class.
 */
public class DCLogger {

	public static void debug(Class<?> source, String message) {
		Logger.getLogger(source.getName()).log(Level.FINE, message);
	}

	public static void warning(Class<?> source, String message) {
		Logger.getLogger(source.getName()).log(Level.WARNING, message);
	}

	public static void warning(Class<?> source, String message, Throwable ex) {
		Logger.getLogger(source.getName()).log(Level.WARNING, message, ex);
	}
}
