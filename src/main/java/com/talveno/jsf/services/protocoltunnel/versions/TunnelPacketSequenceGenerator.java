package com.talveno.jsf.services.protocoltunnel.versions;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out the sequence numbers of the packets a tunnel sends: 1, 2, 3... from any thread.
 */
public class TunnelPacketSequenceGenerator {
	private AtomicInteger sequence = new AtomicInteger();

	public int getNextSequenceNumber() {
		return sequence.incrementAndGet();
	}
}
