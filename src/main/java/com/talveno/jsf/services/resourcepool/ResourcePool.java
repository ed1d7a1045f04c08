package com.talveno.jsf.services.resourcepool;

/**
 * A pool kept under a name by ResourcePoolService; nothing takes resources from it, so it holds none.
 */
public class ResourcePool {
	public ResourcePool(ResourceFactory factory) {
	}

	public void releaseAllResources() {
	}
}
