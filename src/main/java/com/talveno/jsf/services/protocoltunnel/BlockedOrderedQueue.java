/*
 * Releases tunnel packets in sequence order: put queues a packet and wakes a waiting poller, while
 * poll hands back a packet only if it is numbered one past the last one returned, otherwise
 * requeuing it.
 */
package com.talveno.jsf.services.protocoltunnel;

import com.talveno.jsf.services.protocoltunnel.versions.TunnelPacket;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockedOrderedQueue {
	private PriorityBlockingQueue<TunnelPacket> queue;
	private Object waitLock;
	/**
	 * Sequence of the last packet poll returned; starting at 0, the first accepted packet must
	 * carry 1.
	 */
	private int currentSequenceNumber;

	public BlockedOrderedQueue() {
		queue = new PriorityBlockingQueue<TunnelPacket>();
		waitLock = new Object();
		currentSequenceNumber = 0;
	}

	public TunnelPacket poll(long timeout) throws InterruptedException {
		TunnelPacket packet = null;

		packet = queue.poll(timeout, TimeUnit.MILLISECONDS);
		if (packet != null) {
			if (packet.getSequence() != currentSequenceNumber + 1) { //Not what we want next (events out of order), so ignore for now.
				queue.put(packet);
				packet = null;
				synchronized(waitLock) {
					// Waits up to timeout more, or until put notifies, then returns null so the
					// caller polls again.
					waitLock.wait(timeout);
				}
			}
			else {//This is the packet we want next
				currentSequenceNumber = packet.getSequence();
			}
		}
		return(packet);
	}

	public void put(TunnelPacket packet) {
		synchronized(waitLock) {
			queue.put(packet);
			waitLock.notify();
		}
	}

}
