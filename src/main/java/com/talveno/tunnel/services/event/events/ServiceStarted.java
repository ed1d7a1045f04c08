/*
 * Event marker for a service starting, published as a status entry at INFO level.
 */
package com.talveno.tunnel.services.event.events;

import com.talveno.tunnel.services.event.Event;

public class ServiceStarted extends BaseEvent {
	public static final Event.Type type = Event.Type.STATUS;
	public static final Event.Severity severity = Event.Severity.INFO; 	
}
