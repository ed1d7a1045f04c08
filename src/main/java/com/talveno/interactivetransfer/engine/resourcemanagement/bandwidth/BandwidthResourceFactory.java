package com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth;

import com.talveno.mobilize.ddsclient.messagebus.DdsBandwidthCommandType;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds BandwidthResources from bandwidth command maps.
 */
public class BandwidthResourceFactory {
    private static final BandwidthResourceFactory instance = new BandwidthResourceFactory();

    private final AtomicLong sequence = new AtomicLong();

    public static BandwidthResourceFactory getInstance() {
        return instance;
    }

    /**
     * A resource from any command map.
     * @throws Exception if the throttle or command type is missing or not a number
     */
    public BandwidthResource getBandwidthResource(HashMap<String, String> map) throws Exception {
        String throttle = map.get("throttle");
        String type = map.get("commandtype");
        if (throttle == null || type == null)
            throw new IllegalArgumentException("Bandwidth command without throttle or commandtype: " + map);
        DdsBandwidthCommandType commandType = DdsBandwidthCommandType.values()[Integer.parseInt(type.trim())];
        return new BandwidthResource(map.get("managername"), map.get("issuername"), map.get("cmdsource"),
                commandType, Long.valueOf(throttle.trim()), sequence.incrementAndGet());
    }

    /**
     * A resource for a runtime limit set on this client; the map must carry MANUAL_OVERRIDE.
     */
    public BandwidthResource getCTELocalManualOverride(HashMap<String, String> map) throws Exception {
        BandwidthResource resource = getBandwidthResource(map);
        if (resource.getCommandType() != DdsBandwidthCommandType.MANUAL_OVERRIDE)
            throw new IllegalArgumentException("Not a manual override: " + map);
        return resource;
    }
}
