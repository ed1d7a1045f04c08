package com.talveno.jsf.services.event;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.event.events.BaseEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Vector;

/**
 * Lists the event classes a listener wants to receive. When the listener
 * subscribes to the EventService, he creates an EventMask object and adds
 * each class representing an event that he wants to know about.
 * @see EventService
 */
public class EventMask {
	private Vector<Class<?>> mask;
	
	public EventMask() {
		mask = new Vector<Class<?>>();
	}
	
	/**
	 * Records the runtime class of each instance, not BaseEvent itself.
	 */
	public EventMask(BaseEvent...events) {
		this();
		for(BaseEvent e :events)
			mask.add(e.getClass());
	}

	/**
	 * Selects every class in the events package whose public static severity is at least as severe
	 * as the limit. For example, WARNING selects SEVERE, ERROR and WARNING. Classes that fail any
	 * lookup are skipped, and a failure in the scan leaves the mask empty.
	 */
	public EventMask(Event.Severity maximumSeverity) {
		this();
		try {
			URL location = EventMask.class.getProtectionDomain().getCodeSource().getLocation();
			Class<?>[] classes = null;
			// A directory location means unpacked classes; anything else is read as a jar.
			if (new File(location.getFile()).isDirectory())
				classes = BootStrap.getClassesFromFilesystem("com.talveno.jsf.services.event.events");
			else
				classes = BootStrap.getClassesFromJar(location, "com.talveno.jsf.services.event.events");
			
			for (Class<?> c : classes) {
				try {
					Field severityField = c.getField("severity");
					if (severityField != null) {
						// get(null) reads a static field; a non-static field throws and the class
						// is skipped.
						Object o = severityField.get(null);
						if (o instanceof Event.Severity) {
							Event.Severity severity = (Event.Severity) o;
							if (severity.ordinal() <= maximumSeverity.ordinal())
								mask.add(c);
						}
					}
				}
				catch (Exception discard) {}
			}

		}
		catch (Throwable t) {}
	}

	/**
	 * Add a specific event to the set of event types this mask lets through.
	 * @param e Class representative of the event the listener wants to receive.
	 */
	public void addEvent(Class<?> e) {
		mask.add(e);
	}
	
	/**
	 * Return the event classes contained in this mask.
	 * @return The classes of the events the subscribing listener wants to know about.
	 */
	protected Vector<Class<?>> getEventMask() {
		// Returns the live vector; EventService keeps this same instance as the listener's filter.
		return mask;
	}

}
