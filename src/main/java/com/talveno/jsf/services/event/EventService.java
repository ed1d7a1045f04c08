package com.talveno.jsf.services.event;

import com.talveno.jsf.BootStrap;
import com.talveno.jsf.services.Service;
import com.talveno.jsf.services.event.events.PrivateError;

import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Fans events out to listeners, each with its own queue and daemon thread. Until startPublishing,
 * events are buffered whatever the subscriptions.
 */
public class EventService implements Service {
	private HashMap<EventListener, EventDispatcher> eventListeners;
	private HashMap<EventListener, Vector<Class<?>>> eventMasks;
	/**
	 * Per event class, the number of subscribed listeners. A class absent here is dropped before
	 * any Event is built.
	 */
	private HashMap<Class<?>, Integer> eventSubscription;
	private Vector<Event> initialEvents;
	private boolean initialCollection;
	private static EventService eventService;
	
	/**
	 * The canonical event posting method.
	 * @param base The class embodying the event to publish. It must contain public
	 *        static fields named type and severity.
	 * @param eventInfo A list of objects that fill in the particulars of the event. These
	 *        objects are unique to the event type. If any of the objects are of type
	 *        byte[], they are copied so that later changes in the original byte[] do not
	 *        affect a logged event.
	 */
	@SuppressWarnings("unchecked")
	public static void publishEvent(Class<?> base, Object... eventInfo) {
		// The service is looked up once and cached. With no service, the array is printed to
		// stderr.
		if (eventService != null)
			eventService._publishEvent(base, eventInfo);
		else {
			eventService = (EventService)BootStrap.getInstance().getService(EventService.class);
			if (eventService != null)
				eventService._publishEvent(base, eventInfo);
			else
				System.err.println(eventInfo);
		}
		
		// Checked after the event is queued, so listeners can receive it. The 5 s pause gives
		// dispatchers time to deliver before exit.
		if (base == PrivateError.class && eventInfo.length > 0
				&& (eventInfo[0] instanceof OutOfMemoryError)) {
			// Out of memory: shut everything down and exit
			try {
				BootStrap.getInstance().stopServices();
				Thread.sleep(5000);
				System.exit(0);
			}
			catch (Throwable discard) {}
		}
	}

	protected void _publishEvent(Class<?> base, Object... eventInfo) {
		// Skips the cost of an Event (stack trace, byte copies) when nobody subscribed. During
		// initial collection everything is kept.
		if (!initialCollection && eventSubscription.get(base) == null) return;
		try {
			// base needs public static fields type and severity; otherwise the event is silently
			// dropped.
			Event.Type type = (Event.Type) base.getField("type").get(base);
			Event.Severity severity = (Event.Severity) base.getField("severity").get(base);
			Event event = new Event(base, type, severity, eventInfo);
			if (initialCollection)
				initialEvents.add(event);
			else
				publishEvent(event);
		} catch (SecurityException discard) {
		} catch (NoSuchFieldException discard) {
		} catch (IllegalArgumentException discard) {
		} catch (IllegalAccessException discard) {
		}
	}
	
	/**
	 * This method is responsible for re-broadcasting an event to all registered listeners.
	 * We highly recommend that callers of this method treat Event and its subclasses as
	 * read-only objects.
	 * 
	 * @param event An event object that has been flushed up to this point.
	 */
	public void publishEvent(Event event) {
		// Each dispatcher filters by its own mask. add only enqueues, so listener code never runs
		// under this lock.
		synchronized (eventListeners) {
			for (EventListener listener : eventListeners.keySet()) {
				EventDispatcher dispatcher = eventListeners.get(listener);
				if (dispatcher != null)
					dispatcher.add(event);
			}
		}
	}
	
	public boolean isSubscribed(EventListener listener) {
		boolean result = false;
		synchronized (eventListeners) {
			EventDispatcher exists = eventListeners.get(listener);
			if (listener != null && exists != null)
				result = true;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public void subscribe(EventListener listener, EventMask eventMask) {
		synchronized (eventListeners) {
			EventDispatcher old = eventListeners.get(listener);
			if (old != null) {
				// We have a new mask, so we'll substitute it in.
				Vector<Class<?>> oldMask = eventMasks.get(listener);
				if (oldMask != null)
				for(Class<?> e : oldMask) {
					Integer i = eventSubscription.get(e);
					if (i != null) {
						// Integer is immutable, so the decremented value must be put back.
						i--;
						if (i == 0) {
							eventSubscription.remove(e);
						} else {
							eventSubscription.put(e, i);
						}
					}
				}
			}
			else
				eventListeners.put(listener, new EventDispatcher(listener));
			if (eventMask != null) {
				for(Class<?> e : eventMask.getEventMask()) {
					Integer i = eventSubscription.get(e);
					if (i != null)
						eventSubscription.put(e, i + 1);
					else
						eventSubscription.put(e, new Integer(1));
				}
				eventMasks.put(listener, eventMask.getEventMask());
			}
			else
				// A null mask selects no events; the replaced mask must not stay behind.
				eventMasks.remove(listener);
		}
	}
	
	/**
	 * An unknown listener is a no-op. The dispatcher is stopped outside the lock.
	 */
	public void unsubscribe(EventListener listener) {
		EventDispatcher old = null;
		synchronized (eventListeners) {
			Vector<Class<?>> oldMask = eventMasks.get(listener);
			if (oldMask != null)
				for(Class<?> e : oldMask) {
					Integer i = eventSubscription.get(e);
					if (i != null) {
						i--;
						if (i == 0) {
							eventSubscription.remove(e);
						} else {
							eventSubscription.put(e, i);
						}
					}
				}
			old = eventListeners.remove(listener);
			eventMasks.remove(listener);
		}
		if (old != null)
			old.stop();
	}

	public void init() {
		eventListeners = new HashMap<EventListener, EventDispatcher>();
		eventSubscription = new HashMap<Class<?>, Integer>();
		eventMasks = new HashMap<EventListener, Vector<Class<?>>>();
		// In case we're given another eventService, let's make sure that the one
		// we believe in is set correctly here.
		eventService = this;
		initialEvents = new Vector<Event>();
		initialCollection = true;
	}

	public void pause() { }
	
	public void start() { }
	
	/**
	 * The flag is cleared first, so new events go straight to listeners while the buffer is
	 * replayed.
	 */
	public void startPublishing() {
		initialCollection = false;
		// Events collected so far were stored without checking subscriptions;
		// publish them now, each listener's mask filters them.
		synchronized(initialEvents) {
			if (initialEvents.size() != 0) {
				for(Event e : initialEvents)
					publishEvent(e);
				initialEvents.clear();
			}
		}
	}
	
	public void stop() {}
	public void healthCheck() { }
	/**
	 * One thread per listener with an unbounded queue; events arrive in publish order.
	 */
	private class EventDispatcher {
		private BlockingQueue<Event> eventQueue = new LinkedBlockingQueue<Event>();
		private EventListener listener;
		private Thread eventPublisher;
		private boolean running;
		
		EventDispatcher(EventListener listener) {
			this.listener = listener;
			running = true;
			eventPublisher = new Thread("Event publisher: " + listener) {
				public void run() {
					publishEvents();
				}
			};
			eventPublisher.setDaemon(true);
			eventPublisher.start();
		}

		/**
		 * Called from publishEvent while the eventListeners lock is held.
		 */
		private void add(Event event) {
			Vector<Class<?>> mask = eventMasks.get(listener);
			// A listener subscribed with a null mask has none and gets nothing.
			if (mask != null && mask.contains(event.getBase()))
				eventQueue.add(event);
		}
		
		/**
		 * The interrupt wakes take(); queued events are discarded.
		 */
		private void stop() {
			running = false;
			eventPublisher.interrupt();
			eventQueue.clear();
		}
		
		private void publishEvents() {
			while (running) {
				try {
					listener.eventOccured(eventQueue.take());
				} catch (InterruptedException e) {
					running = false;
				} catch (Throwable discarded) {
					// A failing listener must not stop the dispatcher
				}
			}
		}
	}
	
	@Override
	public String getAdvertisedCapability() {
		return getClass().getSimpleName();
	}
}
