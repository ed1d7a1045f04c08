package com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth;

import com.talveno.mobilize.ddsclient.messagebus.DdsBandwidthCommandType;

/**
 * One bandwidth limit and who set it, as read from a bandwidth command map (keys managername,
 * issuername, cmdsource, commandtype, throttle).
 */
public class BandwidthResource {
    private String managerName;
    private String issuerName;
    private String commandInitiator;
    private DdsBandwidthCommandType commandType;
    private Long bandwidthThrottle;
    private long sequence;

    BandwidthResource(String managerName, String issuerName, String commandInitiator,
            DdsBandwidthCommandType commandType, Long bandwidthThrottle, long sequence) {
        this.managerName = managerName;
        this.issuerName = issuerName;
        this.commandInitiator = commandInitiator;
        this.commandType = commandType;
        this.bandwidthThrottle = bandwidthThrottle;
        this.sequence = sequence;
    }

    public Long getBandwidthThrottle() {
        return bandwidthThrottle;
    }

    public String getCommandInitiator() {
        return commandInitiator;
    }

    DdsBandwidthCommandType getCommandType() {
        return commandType;
    }

    long getSequence() {
        return sequence;
    }

    /**
     * Two resources are the same limit holder when the same initiator set them with the same
     * command type.
     */
    boolean sameHolder(BandwidthResource other) {
        return commandType == other.commandType && String.valueOf(commandInitiator).equals(String.valueOf(other.commandInitiator));
    }

    @Override
    public String toString() {
        return "throttle=" + bandwidthThrottle + " commandtype=" + commandType + " managername=" + managerName
                + " issuername=" + issuerName + " cmdsource=" + commandInitiator;
    }
}
