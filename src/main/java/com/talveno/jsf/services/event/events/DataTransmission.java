package com.talveno.jsf.services.event.events;

import com.talveno.jsf.services.event.Event;

/**
 * A DATA event at FINEST, hiding both of BaseEvent's defaults.
 */
public class DataTransmission extends BaseEvent {

	public static final Event.Type type = Event.Type.DATA;
	public static final Event.Severity severity = Event.Severity.FINEST; 

	/**
	 * Tells received data from transmitted data for this event.
	 */
	public enum Direction {RECEIVE,TRANSMIT};
	
}
