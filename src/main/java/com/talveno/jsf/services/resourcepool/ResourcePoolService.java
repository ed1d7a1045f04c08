/*
 * Keeps named ResourcePool instances in a map created by init, which must run before any lookup
 * because the map is null until then. Lookup, creation and removal all lock on the map itself.
 */
package com.talveno.jsf.services.resourcepool;

import com.talveno.jsf.services.Service;
import com.talveno.jsf.services.event.EventService;
import com.talveno.jsf.services.event.events.HealthCheckEvent;

import java.util.HashMap;

public class ResourcePoolService implements Service
{
	protected HashMap<String, ResourcePool> resourcePools;

	/**
	 * Reports the number of pools currently registered.
	 */
	public void healthCheck()
	{
		EventService.publishEvent(HealthCheckEvent.class, "Current pool count",
				resourcePools.size());
	}

	public void init() throws Exception
	{
		resourcePools = new HashMap<String, ResourcePool>();
	}

	public void pause()
	{
	}

	public void start()
	{
	}

	public void stop()
	{
	}

	@Override
	public String getAdvertisedCapability()
	{
		return this.getClass().getSimpleName();
	}

	public ResourcePool getResourcePool(String poolName)
	{
		synchronized (resourcePools)
		{
			ResourcePool pool = resourcePools.get(poolName);
			return pool;
		}
	}

	/**
	 * Looks up and adds under the map's lock, so concurrent callers share one new pool.
	 */
	public ResourcePool getResourcePool(String poolName,
			ResourceFactory factory)
	{
		synchronized (resourcePools)
		{
			ResourcePool pool = resourcePools.get(poolName);
			if (pool == null)
			{
				pool = new ResourcePool(factory);
				resourcePools.put(poolName, pool);
			}
			return pool;
		}
	}

	public void releaseResourcePool(ResourcePool pool)
	{
		// This test uses equals and runs before the lock is taken. The loop below then matches by
		// identity.
		if (resourcePools.containsValue(pool))
		{
			synchronized (resourcePools)
			{
				for (String poolName : resourcePools.keySet())
				{
					if (resourcePools.get(poolName) == pool)
					{
						resourcePools.remove(poolName);
						pool.releaseAllResources();
						// The break stops the loop after the first matching name, because removing
						// from the map while still iterating its key set would fail on the next
						// step.
						break;
					}
				}
			}
		}
	}

	public void releaseResourcePool(String poolName)
	{
		ResourcePool pool;
		synchronized (resourcePools)
		{
			// An unknown name returns null and releases nothing. Resources are released after the
			// lock is dropped.
			pool = resourcePools.remove(poolName);
		}
		if (pool != null)
			pool.releaseAllResources();
	}
}
