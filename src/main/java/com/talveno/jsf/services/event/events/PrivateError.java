package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A PROBLEM event at SEVERE, the only severity of its kind here.
 */
public class PrivateError extends BaseEvent {
	public static final Event.Type type = Event.Type.PROBLEM;
	public static final Event.Severity severity = Event.Severity.SEVERE;
}
