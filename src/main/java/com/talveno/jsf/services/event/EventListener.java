package com.talveno.jsf.services.event;

/**
 * Called on the listener's own dispatcher thread, one event at a time, in queue order.
 */
public interface EventListener {
	public void eventOccured(Event event);
}
