package com.talveno.jsf;

import com.talveno.jsf.services.Service;
import com.talveno.jsf.services.event.EventService;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Holds the services of the framework. jsf has no main: it runs as a library inside its user
 * (the transfer engine), which loads and starts the services it needs through getInstance().
 */
public class BootStrap {

	private HashMap<String, Service> services;
	private HashSet<Service> started;
	private static BootStrap bootstrapInstance;

	public BootStrap() {
		services = new HashMap<String, Service>();
		started = new HashSet<Service>();
	}

	/**
	 * The shared instance, made on first use. Users synchronize on it while they load services.
	 */
	public static synchronized BootStrap getInstance() {
		if (bootstrapInstance == null)
			bootstrapInstance = new BootStrap();
		return bootstrapInstance;
	}

	/**
	 * Settings come from the system properties (-Dname=value); null when unset.
	 */
	public String getProperty(String property) {
		return System.getProperty(property);
	}

	public Service getService(Class<?> serviceClass) {
		return services.get(serviceClass.getName());
	}

	public void loadService(String className) {
		Object tmp;
		try {
			// Services are registered under their fully qualified class name, which is what
			// getService(X.class) looks up. A class that is not a Service is dropped
			// silently. A load or init failure skips only that service.
			tmp = Class.forName(className).newInstance();
			if (tmp instanceof Service) {
				Service serv = (Service)tmp;
				serv.init();
				services.put(className, serv);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts each loaded service that is not running yet; every user calls this after its loads.
	 * Events are buffered until the services are started, then published.
	 */
	public synchronized void startServices() {
		for (Service serv : services.values()) {
			if (started.add(serv))
				serv.start();
		}
		EventService eventService = (EventService)getService(EventService.class);
		if (eventService != null)
			eventService.startPublishing();
	}

	public synchronized void stopServices() {
		for (Service serv : services.values()) {
			if (started.remove(serv))
				serv.stop();
		}
	}

	/**
	 * Gets all top-level classes of a package inside a jar file.
	 */
	@SuppressWarnings("rawtypes")
	public static Class[] getClassesFromJar(URL jarPath, String packageName) {
		List<Class<?>> classes = new ArrayList<>();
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

						// "$" excludes nested and anonymous classes; 6 is the length of ".class".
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
		return classes.toArray(new Class[classes.size()]);
	}

	/**
	 * Gets all top-level classes of a package from the class loader's directories.
	 */
	@SuppressWarnings("rawtypes")
	public static Class[] getClassesFromFilesystem(String packageName) throws ClassNotFoundException, IOException {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		assert classLoader != null;
		String path = packageName.replace('.', '/');
		// Each URL found for the package path can be a separate directory.
		Enumeration<URL> resources = classLoader.getResources(path);
		List<File> dirs = new ArrayList<>();
		while (resources.hasMoreElements()) {
			URL resource = resources.nextElement();
			dirs.add(new File(resource.getFile()));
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
				// Each subdirectory name becomes the next package segment.
				classes.addAll(findClasses(file, packageName + "." + file.getName()));
			} else if (file.getName().endsWith(".class") && file.getName().indexOf("$") == -1) {
				classes.add(Class.forName(packageName + '.' + file.getName().substring(0, file.getName().length() - 6)));
			}
		}
		return classes;
	}
}
