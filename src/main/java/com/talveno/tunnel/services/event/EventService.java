/*
 * Routes events from publishers to subscribed listeners. Publishers call the static publishEvent
 * with a pseudo-event class and detail values; the class's public static type and severity fields
 * become the Event's type and severity. No Event is built unless at least one mask counts that
 * class. subscribe records each listener's mask, keeps a per-class subscription count, and gives
 * the listener an EventDispatcher whose own thread delivers queued events one at a time. All three
 * maps are guarded by the eventListeners monitor, and init must run before any other call.
 */
package com.talveno.tunnel.services.event;

import com.talveno.tunnel.BootStrap;
import com.talveno.tunnel.services.Service;

import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class EventService implements Service {

    /**
     * Each listener's dispatcher; this map's monitor also guards eventMasks and eventSubscription.
     */
    private HashMap<EventListener, EventDispatcher> eventListeners;
    private HashMap<EventListener, Vector<Class<?>>> eventMasks;
    /**
     * Number of current masks that contain each class; a class with no entry is dropped by
     * _publishEvent before any Event is built.
     */
    private HashMap<Class<?>, Integer> eventSubscription;

    private static EventService eventService;

    public static void publishEvent(Class<?> pseudoEvent, Object... details) {
        if (eventService != null) {
            eventService._publishEvent(pseudoEvent, details);
        } else {
            // Lazy lookup for publishers that run before the field is set; when no service is
            // registered, the details go to standard error.
            eventService = (EventService) BootStrap.getInstance().getService(EventService.class.getName());
            if (eventService != null) {
                eventService._publishEvent(pseudoEvent, details);
            } else {
                System.err.println(details);
            }
        }
    }

    protected void _publishEvent(Class<?> pseudoEvent, Object... details) {
        // Classes nobody subscribes to return here without building an Event or capturing a stack
        // trace.
        if (eventSubscription.get(pseudoEvent) == null) return;
        try {
            // The fields are static, so the argument to get is ignored; a class without public
            // type or severity fields is dropped silently by the catch.
            Event.Type type = (Event.Type) pseudoEvent.getField("type").get(pseudoEvent);
            Event.Severity severity = (Event.Severity) pseudoEvent.getField("severity").get(pseudoEvent);
            publishEvent(new Event(pseudoEvent, type, severity, details));
        } catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            // Don't publish the event
        }
    }

    /**
     * Each registered listener gets the event only if its class is in that listener's own mask.
     */
    public void publishEvent(Event event) {
        synchronized (eventListeners) {
            for (EventListener listener : eventListeners.keySet()) {
                EventDispatcher ldsp = eventListeners.get(listener);
                Vector<Class<?>> mask = eventMasks.get(listener);
                // Dispatch only queues the event, and the listener runs later on its own thread,
                // so a slow listener does not hold this lock.
                if (ldsp != null && mask != null && mask.contains(event.getBase())) {
                    ldsp.add(event);
                }
            }
        }
    }

    /**
     * Subscribing again replaces the mask: counts for the old classes are decremented before the
     * new ones are added. A null mask registers the listener without adding counts, so it gets no
     * events.
     */
    public void subscribe(EventListener listener, EventMask eventMask) {
        synchronized (eventListeners) {
            // A known listener keeps its dispatcher and only has its old counts removed.
            if (eventListeners.get(listener) != null) {
                // Remove old duplicate subscriptions
                for (Class<?> evt : eventMasks.getOrDefault(listener, new Vector<Class<?>>())) {
                    Integer subVal = eventSubscription.get(evt);
                    if (subVal != null) {
                        subVal -= 1;
                        if (subVal == 0) {
                            eventSubscription.remove(evt);
                        } else {
                            eventSubscription.put(evt, subVal);
                        }
                    }
                }
            } else {
                // A first subscription creates the dispatcher, whose thread starts at once.
                eventListeners.put(listener, new EventDispatcher(listener));
            }
            if (eventMask != null) {
                // Example: two listeners whose masks include ThreadStarted give it a count of 2.
                // After one unsubscribes the count is 1, and after both the entry is removed.
                for (Class<?> evt : eventMask.getEventMask()) {
                    Integer subVal = eventSubscription.get(evt);
                    if (subVal != null) {
                        subVal += 1;
                        eventSubscription.put(evt, subVal);
                    } else {
                        eventSubscription.put(evt, new Integer(1));
                    }
                }
                eventMasks.put(listener, eventMask.getEventMask());
            } else {
                eventMasks.remove(listener);
            }
        }
    }

    public void unsubscribe(EventListener listener) {
        EventDispatcher evtDisp = null;
        synchronized (eventListeners) {
            // A listener subscribed with a null mask has no entry and no counts to decrement.
            for (Class<?> evt : eventMasks.getOrDefault(listener, new Vector<Class<?>>())) {
                Integer subVal = eventSubscription.get(evt);
                if (subVal != null) {
                    subVal -= 1;
                    if (subVal == 0) {
                        eventSubscription.remove(evt);
                    } else {
                        eventSubscription.put(evt, subVal);
                    }
                }
            }
            evtDisp = eventListeners.remove(listener);
        }
        // The dispatcher is stopped after the lock is released; stopping discards any events still
        // queued for it.
        if (evtDisp != null) evtDisp.stop();
    }

    @Override
    public void init() {
        eventListeners = new HashMap<EventListener, EventDispatcher>();
        eventSubscription = new HashMap<Class<?>, Integer>();
        eventMasks = new HashMap<EventListener, Vector<Class<?>>>();
        eventService = this;
    }

    @Override
    public void pause() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * One queue and one thread per listener, so each listener receives events in queue order and
     * never runs concurrently with itself.
     */
    private class EventDispatcher {
        private BlockingQueue<Event> eventQueue;
        private EventListener listener;
        private Thread eventPublisher;
        private boolean running;

        EventDispatcher(final EventListener listener) {
            this.eventQueue = new LinkedBlockingQueue<>();
            this.listener = listener;
            running = true;
            this.eventPublisher = new Thread("Event publisher: " + listener) {
                public void run() {
                    publishEvents();
                }
            };
            // As a daemon thread, a dispatcher that is never stopped does not keep the JVM
            // running.
            eventPublisher.setDaemon(true);
            eventPublisher.start();
        }

        private void add(Event event) {
            eventQueue.add(event);
        }

        private void stop() {
            running = false;
            // The interrupt wakes the thread out of take; if the listener is running, the cleared
            // flag ends the loop after it returns.
            eventPublisher.interrupt();
            eventQueue.clear();
        }

        private void publishEvents() {
            while (running) {
                try {
                    Event evt = eventQueue.take();
                    listener.eventOccured(evt);
                } catch (InterruptedException ie) {
                    running = false;
                    break;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
