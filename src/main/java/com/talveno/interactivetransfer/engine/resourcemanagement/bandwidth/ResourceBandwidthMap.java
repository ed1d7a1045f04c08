package com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth;

import com.talveno.interactivetransfer.engine.resourcemanagement.ResourceNotDefinedException;

import java.util.ArrayList;
import java.util.List;

/**
 * The bandwidth limits in force for one transfer. The limit that applies is the one of the
 * highest priority command type (the lowest DdsBandwidthCommandType ordinal), and among those the
 * latest one set. A holder (initiator and command type) has at most one limit.
 */
public class ResourceBandwidthMap {
    private final String name;
    private final List<BandwidthResource> resources = new ArrayList<BandwidthResource>();

    public ResourceBandwidthMap(String name) {
        this.name = name;
    }

    public synchronized void addBandwidthResource(BandwidthResource resource) {
        removeBandwidthResource(resource);
        resources.add(resource);
    }

    public synchronized boolean removeBandwidthResource(BandwidthResource resource) {
        for (BandwidthResource r : resources) {
            if (r.sameHolder(resource))
                return resources.remove(r);
        }
        return false;
    }

    public synchronized BandwidthResource getPriorityBandwidth() throws ResourceNotDefinedException {
        BandwidthResource best = null;
        for (BandwidthResource r : resources) {
            if (best == null || r.getCommandType().ordinal() < best.getCommandType().ordinal()
                    || (r.getCommandType() == best.getCommandType() && r.getSequence() > best.getSequence()))
                best = r;
        }
        if (best == null)
            throw new ResourceNotDefinedException("No bandwidth resource defined" + (name.length() > 0 ? " for " + name : ""));
        return best;
    }
}
