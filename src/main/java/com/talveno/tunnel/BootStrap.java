/*
 * Starts the program: reads a properties file, instantiates each class named on a
 * com.talveno.tunnel.loadService line, and initializes and registers those that implement Service
 * under their fully qualified class name, then starts them. Services find one another through the
 * static instance and getService, using that class name as the key. main stores the instance only
 * after the constructor returns, so it is still unset while the services' init methods run and is
 * set by the time start is called.
 */
package com.talveno.tunnel;

import com.talveno.tunnel.services.Service;
import com.talveno.tunnel.services.event.EventService;
import com.talveno.tunnel.services.event.events.ServiceStarted;
import com.talveno.tunnel.services.event.events.ServiceStopped;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Main class
 */
public class BootStrap {

	/**
	 * Iteration follows HashMap order, so services start and stop in no fixed order, not in the
	 * order of the file.
	 */
	private HashMap<String, Service> services;
	private HashMap<String, String> properties;
	private static BootStrap bootstrapInstance;
	
	public static void main(String[] args) {
		try {
			String configFile = "tunnel.properties";
			if (args.length > 0) {
				configFile = args[0];
			}
			
			bootstrapInstance = new BootStrap(configFile);
			bootstrapInstance.startServices();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	public BootStrap() {
		properties = new HashMap<String, String>();
		services = new HashMap<String, Service>();
		bootstrapInstance = this;
	}
	
	public BootStrap(String propFile) throws IOException {
		properties = new HashMap<String, String>();
		services = new HashMap<String, Service>();
		
		loadServices(propFile);
	}
	
	public static BootStrap getInstance() {
		return bootstrapInstance;
	}
	
	public String getProperty(String property) {
		return properties.get(property);
	}
	
	public Service getService(String key) {
		return services.get(key);
	}
	
	/**
	 * Loads services defined by the properties file.
	 * The properties file should alwyas contain the 
	 * 		com.talveno.tunnel.loadService=className
	 * lines that point to the different services to load
	 * 
	 * @param propFile
	 * @throws IOException
	 */
	protected void loadServices(String propFile) throws IOException {
		BufferedReader fin = new BufferedReader(new FileReader(propFile));
		String line = null;
		while ((line=fin.readLine())!=null) {
			// The key is the text before the first =, compared untrimmed, so a line written as
			// "com.talveno.tunnel.loadService = X" is ignored.
			if ( !line.startsWith("#") && line.indexOf('=')!=-1 ) {
				String key = line.substring(0, line.indexOf('='));
				String value = line.substring(line.indexOf('=')+1);
				
				if (key.equals("com.talveno.tunnel.loadService")) {
					loadService(value);
				}
			}
		}
	}
	
	public void loadService(String className) {
		Object tmp;
		// Non-Service classes are dropped silently. Any failure, such as a missing class or an
		// exception from init, is printed and leaves the class unregistered. A repeated class name
		// replaces the first instance.
		try {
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
	
	public void startServices() {
		for (Service serv : services.values()) {
			serv.start();
			EventService.publishEvent(ServiceStarted.class, serv);
		}
	}
	
	public void stopServices() {
		for (Service serv : services.values()) {
			serv.stop();
			EventService.publishEvent(ServiceStopped.class, serv);
		}
	}
}
