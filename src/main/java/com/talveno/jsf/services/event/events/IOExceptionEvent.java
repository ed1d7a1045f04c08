package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A PROBLEM event at ERROR, hiding BaseEvent's STATUS and INFO defaults.
 */
public class IOExceptionEvent extends BaseEvent {
	public static final Event.Type type = Event.Type.PROBLEM;
	public static final Event.Severity severity = Event.Severity.ERROR; 	
}
