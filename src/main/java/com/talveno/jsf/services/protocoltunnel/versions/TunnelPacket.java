package com.talveno.jsf.services.protocoltunnel.versions;

import java.nio.ByteBuffer;

/**
 * One packet of the tunnel: [type:1][sequence:4][size:3][payload:size]. The payload is held either
 * in a byte array or in a ByteBuffer. Packets order by sequence number.
 */
public class TunnelPacket implements Comparable<TunnelPacket> {
	private byte type;
	private int sequence;
	private int size;
	private byte[] buffer;
	private ByteBuffer byteBuffer;

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	public ByteBuffer getByteBuffer() {
		return byteBuffer;
	}

	public void setByteBuffer(ByteBuffer byteBuffer) {
		this.byteBuffer = byteBuffer;
	}

	public int compareTo(TunnelPacket other) {
		return Integer.compare(sequence, other.sequence);
	}
}
