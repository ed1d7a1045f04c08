package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * Same STATUS and INFO values as BaseEvent, redeclared on this class.
 */
public class HealthCheckEvent extends BaseEvent {
	public static final Event.Type type = Event.Type.STATUS;
	public static final Event.Severity severity = Event.Severity.INFO; 	
}
