/*
 * Declares a PROBLEM-type event at ERROR severity through static constants on BaseEvent.
 */
package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

public class UnexpectedPacketTypeReceived extends BaseEvent {
	public final static Event.Type type = Event.Type.PROBLEM;
	public final static Event.Severity severity = Event.Severity.ERROR;
}
