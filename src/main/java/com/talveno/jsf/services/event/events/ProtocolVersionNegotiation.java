/*
 * Declares a STATUS-type event at FINER severity through static constants on BaseEvent.
 */
package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

public class ProtocolVersionNegotiation extends BaseEvent {
	public final static Event.Type type = Event.Type.STATUS;
	public final static Event.Severity severity = Event.Severity.FINER;
}
