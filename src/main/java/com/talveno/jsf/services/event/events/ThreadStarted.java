package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A STATUS event at FINER, hiding BaseEvent's INFO severity.
 */
public class ThreadStarted extends BaseEvent {
	public static final Event.Type type = Event.Type.STATUS;
	public static final Event.Severity severity = Event.Severity.FINER; 
}
