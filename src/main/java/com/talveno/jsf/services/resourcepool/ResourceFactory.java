package com.talveno.jsf.services.resourcepool;

/**
 * Makes the resources of one ResourcePool.
 */
public interface ResourceFactory {
	public Object createResource();
}
