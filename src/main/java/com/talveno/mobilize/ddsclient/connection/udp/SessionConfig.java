/*
 * Holds the settings for one UDP session (stream count, aggressiveness, and maximum and minimum
 * bandwidth), which UdpFactory reads and applies to a new UdpSession.
 */
package com.talveno.mobilize.ddsclient.connection.udp;

public class SessionConfig {

	private int streamCount;
	private int aggressiveness;
	private long maxBandwidth;
	private long minBandwidth;

	/**
	 * Defaults are one stream, aggressiveness 2 and zero for both bandwidth limits; no setter
	 * checks its range.
	 */
	public SessionConfig() {
		streamCount = 1;
		aggressiveness = 2;
		maxBandwidth = 0;
		minBandwidth = 0;
	}
	
	public void setStreamCount(int streamCount) {
		this.streamCount = streamCount;
	}

	public int getStreamCount() {
		return streamCount;
	}

	public void setAggressiveness(int aggressiveness) {
		this.aggressiveness = aggressiveness;
	}

	public int getAggressiveness() {
		return aggressiveness;
	}

	public void setMaxBandwidth(long maxBandwidth) {
		this.maxBandwidth = maxBandwidth;
	}

	public long getMaxBandwidth() {
		return maxBandwidth;
	}

	public void setMinBandwidth(long minBandwidth) {
		this.minBandwidth = minBandwidth;
	}

	public long getMinBandwidth() {
		return minBandwidth;
	}

}
