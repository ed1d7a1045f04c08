package com.talveno.mobilize.ddsclient.core.exception;

/**
 * Error of the ddsclient library. It carries only a message: callers attach the cause with
 * initCause, so the constructor must leave the cause unset.
 */
public class DdsClientException extends Exception {

	public DdsClientException(String message) {
		super(message);
	}
}
