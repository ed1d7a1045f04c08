/*
 * Event marker for an acceptor starting, published as an informational status entry.
 */
package com.talveno.tunnel.services.event.events;

import com.talveno.tunnel.services.event.Event;

public class AcceptorStarted extends BaseEvent {
	public static final Event.Type type = Event.Type.STATUS;
	public static final Event.Severity severity = Event.Severity.INFO; 
}
