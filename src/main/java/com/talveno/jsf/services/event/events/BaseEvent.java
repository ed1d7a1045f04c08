package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * Static defaults. Subclasses hide these fields rather than override them, so the value read
 * depends on the class named.
 */
public abstract class BaseEvent {
	public static final Event.Type type = Event.Type.STATUS;
	public static final Event.Severity severity = Event.Severity.INFO;
}
