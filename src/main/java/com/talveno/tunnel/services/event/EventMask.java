/*
 * Holds the set of event classes a listener wants; EventService uses it both to count
 * subscriptions and to filter dispatch. A mask starts empty, or is built from sample event
 * instances or from a severity threshold. The threshold form scans the events package, either in a
 * directory tree or in the jar this class was loaded from. It keeps each class whose public static
 * severity field is as severe as the given level or more.
 */
package com.talveno.tunnel.services.event;

import com.talveno.tunnel.services.event.events.BaseEvent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class EventMask {
    /**
     * EventService stores this same Vector, not a copy, when a listener subscribes.
     */
    private Vector<Class<?>> mask;

    public EventMask() {
        mask = new Vector<>();
    }

    /**
     * Only the runtime class of each instance is kept; the instances themselves are not stored.
     */
    public EventMask(BaseEvent... events) {
        this();
        for (BaseEvent evt : events) {
            mask.add(evt.getClass());
        }
    }

    /**
     * Example: WARNING keeps classes whose severity is SEVERE, ERROR or WARNING. Classes without a
     * public static severity field, or whose field holds something other than a Severity, are
     * skipped. A scan failure is printed, and the mask keeps whatever was added before it.
     */
    public EventMask(Event.Severity severity) {
        this();
        try {
            URL location = EventMask.class.getProtectionDomain().getCodeSource().getLocation();

            Class<?>[] classes = null;
            // The code location is a directory when running from compiled classes and a jar file
            // otherwise.
            if (new File(location.toURI()).isDirectory()) {
                classes = getClassesFromFilesystem("com.talveno.tunnel.services.event.events");
            } else {
                classes = getClassesFromJar(location, "com.talveno.tunnel.services.event.events");
            }
            for (Class<?> clazz : classes) {
                try {
                    Field severityField = clazz.getField("severity");
                    if (severityField != null) {
                        // get(null) reads the field statically; an instance field throws here and
                        // the catch skips the class.
                        Object pseudoSeverity = severityField.get(null);
                        if (pseudoSeverity instanceof Event.Severity && ((Event.Severity) pseudoSeverity).ordinal() <= severity.ordinal()) {
                            mask.add(clazz);
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Add classes before subscribing: subscribe counts the mask's classes only when it is called.
     */
    public void addEvent(Class<?> event) {
        mask.add(event);
    }

    protected Vector<Class<?>> getEventMask() {
        return mask;
    }

    /**
     * Gets all top-level classes of a package inside a jar file.
     */
    @SuppressWarnings("rawtypes")
    private static Class[] getClassesFromJar(URL jarPath, String packageName) {
        List<Class<?>> classes = new ArrayList<>();
        // Dots become slashes to match jar entry names. Entries are matched by prefix, so classes
        // of subpackages are included too.
        String path = packageName.replaceAll("\\.", "/");
        try {
            JarURLConnection jarConnection = (JarURLConnection)
                    new URL("jar:" + jarPath + "!/").openConnection();
            JarFile jarFile = jarConnection.getJarFile();
            Enumeration<?> e = jarFile.entries();
            while (e.hasMoreElements()) {
                JarEntry entry = (JarEntry) e.nextElement();
                if (entry.getName().startsWith(path)) {
                    try {
                        String fname = entry.getName();

                        // Names with $ (nested and anonymous classes) are skipped. The
                        // six-character .class suffix is cut and slashes turned back into dots;
                        // Class.forName then loads and initializes the class.
                        if (fname.endsWith(".class") && fname.indexOf("$") == -1) {
                            Class<?> c = Class.forName(
                                    fname.substring(0, fname.length() - 6).replaceAll("/", "."));
                            classes.add(c);
                        }
                    } catch (ClassNotFoundException ee) {
                    }
                }
            }
        } catch (IOException e) {
        }
        // An I/O failure ends the scan and returns the classes found so far, possibly none.
        return classes.toArray(new Class[classes.size()]);
    }

    /**
     * Gets all top-level classes of a package from the class loader's directories.
     */
    @SuppressWarnings("rawtypes")
    private static Class[] getClassesFromFilesystem(String packageName) throws ClassNotFoundException, IOException, URISyntaxException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        assert classLoader != null;
        String path = packageName.replace('.', '/');
        // Each class path root holding the package contributes one directory, and all of them are
        // scanned.
        Enumeration<URL> resources = classLoader.getResources(path);
        List<File> dirs = new ArrayList<>();
        while (resources.hasMoreElements()) {
            URL resource = resources.nextElement();
            dirs.add(new File(resource.toURI()));
        }
        ArrayList<Class<?>> classes = new ArrayList<>();
        for (File directory : dirs) {
            classes.addAll(findClasses(directory, packageName));
        }
        return classes.toArray(new Class[classes.size()]);
    }


    /**
     * Recursive method used to find all classes in a given directory and subdirs.
     *
     * @param directory   The base directory
     * @param packageName The package name for classes found inside the base directory
     * @return The classes
     * @throws ClassNotFoundException
     */
    private static List<Class<?>> findClasses(File directory, String packageName) throws ClassNotFoundException {
        List<Class<?>> classes = new ArrayList<>();
        if (!directory.exists()) {
            return classes;
        }
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                assert !file.getName().contains(".");
                // A subdirectory becomes a subpackage, named by appending its directory name.
                classes.addAll(findClasses(file, packageName + "." + file.getName()));
            } else if (file.getName().endsWith(".class") && file.getName().indexOf("$") == -1) {
                // Class.forName initializes each class it loads. A failure here propagates and
                // ends the whole severity scan in the EventMask constructor.
                classes.add(Class.forName(packageName + '.' + file.getName().substring(0, file.getName().length() - 6)));
            }
        }
        return classes;
    }
}
