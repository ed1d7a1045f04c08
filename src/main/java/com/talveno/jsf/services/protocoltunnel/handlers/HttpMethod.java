package com.talveno.jsf.services.protocoltunnel.handlers;

/**
 * Selects how payload bytes travel: GET in a base64 cookie, POST as request body.
 */
public enum HttpMethod {
	GET, POST
}
