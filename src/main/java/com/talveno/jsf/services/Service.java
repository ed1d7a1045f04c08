package com.talveno.jsf.services;

/**
 * This is the interface/contract to follow for any service
 */
public interface Service {
	
	/**
	 * Starts the service. The service should start processing whatever it should be processing
	 */
	public void start();
	
	/**
	 * Stops the service.
	 */
	public void stop();
	
	/**
	 * Latches up the service. This is called before the service is even started
	 * @throws Exception if the service cannot be initialized
	 */
	public void init() throws Exception;
	
	/**
	 * Pauses the service. The service should keep processing whatever it was supposed to, until
	 * it finishes the current work. 
	 */
	public void pause();

	/**
	 * Reports the service's current state, usually by publishing an event.
	 */
	public void healthCheck();
	
	/**
	 * The name under which the service advertises what it offers.
	 */
	public String getAdvertisedCapability();

}
