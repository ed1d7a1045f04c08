package com.talveno.jsf.services.resourcepool;

/**
 * What ResourcePoolService.getResourcePool is given to make a pool's resources; the pools of this
 * build make none.
 */
public interface ResourceFactory {
}
