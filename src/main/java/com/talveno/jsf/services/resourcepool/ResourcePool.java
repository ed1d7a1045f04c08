package com.talveno.jsf.services.resourcepool;

import java.util.Vector;

/**
 * The resources made by one factory, kept under a pool name by ResourcePoolService.
 */
public class ResourcePool {
	private ResourceFactory factory;
	private Vector<Object> resources;

	public ResourcePool(ResourceFactory factory) {
		this.factory = factory;
		resources = new Vector<Object>();
	}

	/**
	 * Drops every resource the pool holds; the pool itself stays usable.
	 */
	public void releaseAllResources() {
		resources.clear();
	}
}
