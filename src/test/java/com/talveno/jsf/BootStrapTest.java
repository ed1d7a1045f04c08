/*
 * Checks the BootStrap singleton and the services it starts. startLikeEngine loads the event,
 * protocol and resource-pool services only if absent, then starts them while holding the
 * bootstrap's lock. Because the singleton is shared across tests, repeated calls reuse the same
 * instances. Event tests subscribe listeners with an EventMask and publish events tagged with a
 * nanoTime token, so events published elsewhere are ignored. Other tests read a mask's class list
 * through reflection, once from a freshly packaged jar, and count reaper threads by name while
 * services start, pause and stop.
 */
package com.talveno.jsf;

import com.talveno.jsf.services.Service;
import com.talveno.jsf.services.event.Event;
import com.talveno.jsf.services.event.EventListener;
import com.talveno.jsf.services.event.EventMask;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.HealthCheckEvent;
import com.talveno.jsf.services.event.events.IOExceptionEvent;
import com.talveno.jsf.services.event.events.PrivateError;
import com.talveno.jsf.services.event.events.ThreadStarted;
import com.talveno.jsf.services.protocoltunnel.ProtocolService;
import com.talveno.jsf.services.resourcepool.ResourcePoolService;
import com.talveno.jsf.services.serverconnection.ServerConnectionService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(20)
class BootStrapTest {

    /** The service loading of TransferEngine's constructor. */
    static BootStrap startLikeEngine() {
        BootStrap bootstrap = BootStrap.getInstance();
        // Holding the bootstrap lock keeps the check-then-load steps together, so two callers
        // cannot both load the same service.
        synchronized (bootstrap) {
            if (bootstrap.getService(EventService.class) == null)
                bootstrap.loadService(EventService.class.getName());
            if (bootstrap.getService(ProtocolService.class) == null)
                bootstrap.loadService(ProtocolService.class.getName());
            if (bootstrap.getService(ResourcePoolService.class) == null)
                bootstrap.loadService(ResourcePoolService.class.getName());
            // Runs on every call; secondEngineNeitherThrowsNorStartsServicesTwice shows a second
            // call does not start a service again.
            bootstrap.startServices();
        }
        return bootstrap;
    }

    @Test
    void engineLoggingHearsEventsAtOrAboveItsSeverity(@TempDir Path dir) throws Exception {
        EventService es = (EventService) startLikeEngine().getService(EventService.class);
        BlockingQueue<Event> heard = new LinkedBlockingQueue<>();
        EventListener listener = heard::add;
        EventMask mask = new EventMask(Event.Severity.ERROR);
        es.subscribe(listener, mask);
        try {
            // The token tells this test's events apart from any others the shared EventService
            // delivers.
            String token = "job1-" + System.nanoTime();
            EventService.publishEvent(ThreadStarted.class, token);
            EventService.publishEvent(HealthCheckEvent.class, token);
            EventService.publishEvent(IOExceptionEvent.class, token);
            EventService.publishEvent(PrivateError.class, token);
            List<Class<?>> mine = new ArrayList<>();
            // Waits for exactly two events carrying the token; a 5 s poll that returns null fails
            // the test.
            while (mine.size() < 2) {
                Event e = heard.poll(5, TimeUnit.SECONDS);
                assertNotNull(e, "listener heard " + mine);
                if (token.equals(e.getDetails()[0]))
                    mine.add(e.getBase());
            }
            // One dispatcher delivers in publish order, so anything lower would have come first.
            assertEquals(List.of(IOExceptionEvent.class, PrivateError.class), mine);
        } finally {
            es.unsubscribe(listener);
        }

        // The same mask built by the scanner from a packaged jar of the classes.
        Set<String> fromFolder = names(mask);
        assertTrue(fromFolder.containsAll(Set.of("IOExceptionEvent", "PrivateError")));
        assertFalse(fromFolder.contains("HealthCheckEvent"));
        // The directory or jar the compiled BootStrap class was loaded from.
        File classes = new File(BootStrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path jar = dir.resolve("jsf.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> files = Files.walk(classes.toPath().resolve("com/talveno/jsf"))) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the classes root, with backslashes turned to slashes
                // so Windows paths form valid jar entries.
                out.putNextEntry(new JarEntry(classes.toPath().relativize(f).toString().replace('\\', '/')));
                Files.copy(f, out);
            }
        }
        // With the platform loader as parent, the jsf classes must come from the jar, which the
        // next assertion checks.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader())) {
            Class<?> maskClass = loader.loadClass(EventMask.class.getName());
            assertTrue(maskClass.getProtectionDomain().getCodeSource().getLocation().getFile().endsWith("jsf.jar"));
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object severity = Enum.valueOf((Class) loader.loadClass(Event.Severity.class.getName()), "ERROR");
            Object jarMask = maskClass.getConstructor(severity.getClass()).newInstance(severity);
            assertEquals(fromFolder, names(jarMask));
        }
    }

    @Test
    void secondEngineNeitherThrowsNorStartsServicesTwice() {
        BootStrap bootstrap = BootStrap.getInstance();
        // Loaded before the first startLikeEngine, so the static counter sees every startServices
        // call that follows.
        bootstrap.loadService(CountingService.class.getName());
        Service es = startLikeEngine().getService(EventService.class);
        assertDoesNotThrow(BootStrapTest::startLikeEngine);
        assertSame(es, bootstrap.getService(EventService.class));
        // Both startServices calls ran, yet the service started once.
        assertEquals(1, CountingService.starts);
    }

    @Test
    void listenersWithoutAMaskHinderNoOneAndEventsMadeOutsideThePackagePrint() throws Exception {
        EventService es = (EventService) startLikeEngine().getService(EventService.class);
        BlockingQueue<Event> heard = new LinkedBlockingQueue<>();
        EventListener muted = e -> { };
        BlockingQueue<String> printed = new LinkedBlockingQueue<>();
        EventListener listener = e -> {
            // an Event made outside the package on the publisher thread prints too
            printed.add(new Event(IOExceptionEvent.class, Event.Type.PROBLEM, Event.Severity.ERROR, new Object[] {"y"}).toString());
            heard.add(e);
        };
        // A null mask subscribes the listener without any mask.
        es.subscribe(muted, null);
        es.subscribe(listener, new EventMask(Event.Severity.ERROR));
        try {
            String token = "mask-" + System.nanoTime();
            EventService.publishEvent(IOExceptionEvent.class, token);
            assertHeard(heard, token);
            // A mask given and then taken back must not be taken off the others' count again.
            es.subscribe(muted, new EventMask(Event.Severity.ERROR));
            es.subscribe(muted, null);
            es.unsubscribe(muted);
            EventService.publishEvent(IOExceptionEvent.class, token + "again");
            assertHeard(heard, token + "again");
        } finally {
            es.unsubscribe(muted);
            es.unsubscribe(listener);
        }
        Event made = new Event(IOExceptionEvent.class, Event.Type.PROBLEM, Event.Severity.ERROR, new Object[] {"x"});
        // toString begins with the severity, the simple class name and the source location where
        // the Event was made.
        assertTrue(made.toString().startsWith("ERROR IOExceptionEvent (BootStrapTest.java:"), made.toString());
        assertTrue(printed.peek().startsWith("ERROR IOExceptionEvent (BootStrapTest.java:"), printed.peek());
    }

    private static void assertHeard(BlockingQueue<Event> heard, String token) throws InterruptedException {
        // Drains events until one carries the token, discarding others; 5 s without any event ends
        // the loop and fails.
        for (Event e; (e = heard.poll(5, TimeUnit.SECONDS)) != null; )
            if (token.equals(e.getDetails()[0]))
                return;
        fail("not heard: " + token);
    }

    @Test
    void pausedReapersRunAgainOnStartAndAStoppedSessionTableFindsNothing() throws Exception {
        // The services are made directly, not through BootStrap, so their reapers are only the
        // ones this test starts.
        ServerConnectionService sessions = new ServerConnectionService();
        ProtocolService protocols = new ProtocolService();
        sessions.init();
        protocols.init();
        // Reapers already running from other instances form the baseline for the counts below.
        int others = reapers();
        sessions.start();
        protocols.start();
        sessions.pause();
        protocols.pause();
        assertDoesNotThrow(sessions::start);
        assertDoesNotThrow(protocols::start);
        awaitReapers(others + 2);   // the paused ones end, the new ones run
        sessions.stop();
        protocols.stop();
        // After stop, looking up an unknown session returns null rather than throwing.
        assertNull(sessions.getConnection("no such session"));
        awaitReapers(others);
    }

    private static int reapers() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.isAlive() && t.getName().matches("(ServerConnection|Protocol)Service Reaper"))
                n++;
        return n;
    }

    private static void awaitReapers(int n) throws InterruptedException {
        // A paused reaper ends after its current pass, so settle on the count for 1 s.
        long deadline = System.currentTimeMillis() + 15000, since = System.currentTimeMillis();
        while (System.currentTimeMillis() - since < 1000) {
            if (reapers() != n)
                since = System.currentTimeMillis();
            assertTrue(System.currentTimeMillis() < deadline, "reapers running: " + reapers() + ", expected " + n);
            Thread.sleep(50);
        }
    }

    /** A service that counts its starts. */
    public static class CountingService implements Service {
        /**
         * A static counter, so it counts starts across every instance.
         */
        static int starts;
        public void init() { }
        public void start() { starts++; }
        public void stop() { }
        public void pause() { }
        public void healthCheck() { }
        public String getAdvertisedCapability() { return "counting"; }
    }

    @SuppressWarnings("unchecked")
    private static Set<String> names(Object mask) throws Exception {
        // getEventMask is reached through reflection so the same code reads masks from either
        // class loader.
        Method m = mask.getClass().getDeclaredMethod("getEventMask");
        m.setAccessible(true);
        Set<String> names = new TreeSet<>();
        for (Class<?> c : (List<Class<?>>) m.invoke(mask))
            names.add(c.getSimpleName());
        return names;
    }
}
