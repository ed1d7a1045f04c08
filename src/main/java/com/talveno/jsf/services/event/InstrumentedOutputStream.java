/*
 * Wraps an output stream, counts the bytes written and publishes a DataTransmission event with
 * direction TRANSMIT after each write. Each write, flush and close stores the calling thread in
 * writer before calling the wrapped stream, so interrupt() can set the interrupted flag and
 * interrupt that thread. Once the flag is set, writes and flushes return at once without writing,
 * while close still goes through.
 */
package com.talveno.jsf.services.event;

import com.talveno.jsf.services.event.events.DataTransmission;

import java.io.IOException;
import java.io.OutputStream;

public class InstrumentedOutputStream extends OutputStream {
	private Object owner;
	private StreamType type;
	private OutputStream output;
	private long bytesTransferred;
	private String id;
	private long startedTime;
	private Thread writer;
	private boolean interrupted;

	public InstrumentedOutputStream(OutputStream output, StreamType type, Object owner) {
		this(output, type, owner, null);
	}
	
	public InstrumentedOutputStream(OutputStream output, StreamType type, Object owner, String id) {
		this.output = output;
		bytesTransferred = 0;
		startedTime = System.currentTimeMillis();
		this.type = type;
		this.owner = owner;
		this.id = id;
		this.interrupted = false;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public long getBytesTransferred() {
		return bytesTransferred;
	}
	
	public long getBytesPerSecond() {
		// Counts whole seconds since construction and returns the total itself under one second;
		// for example, 3000 bytes after 2.5 s gives 3000 / 2 = 1500.
		long seconds = (System.currentTimeMillis()-startedTime)/1000;
		return seconds == 0 ? bytesTransferred : bytesTransferred/seconds;
	}

	@SuppressWarnings("unchecked")
	public void write(int b)
	throws IOException {
		synchronized(this) {
			// The check and the writer assignment share the lock with interrupt(), so an interrupt
			// either stops this write or sees the writing thread.
			if (interrupted) return;
			writer = Thread.currentThread();
		}
		output.write(b);
		writer = null;
		bytesTransferred++;
		EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.TRANSMIT, 1, bytesTransferred, b);
	}
	
	public void close()
	throws IOException {
		synchronized(this) {
			writer = Thread.currentThread();
		}
		output.close();
		writer = null;
	}
	
	public void flush()
	throws IOException {
		synchronized(this) {
			if (interrupted) return;
			writer = Thread.currentThread();
		}
		output.flush();
		writer = null;
	}
	
	@SuppressWarnings("unchecked")
	public void write(byte[] b, int off, int len)
	throws IOException {
		synchronized(this) {
			if (interrupted) return;
			writer = Thread.currentThread();
		}
		output.write(b, off, len);
		writer = null;
		bytesTransferred += len;
		// The details are this stream, direction, len, running total, then the array with off and
		// len; Event.toString shows at most 64 bytes of that slice.
		EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.TRANSMIT, len, bytesTransferred, b, off, len);
	}
	
	@SuppressWarnings("unchecked")
	public void write(byte[] b)
	throws IOException {
		synchronized(this) {
			if (interrupted) return;
			writer = Thread.currentThread();
		}
		output.write(b);
		writer = null;
		bytesTransferred += b.length;
		EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.TRANSMIT, b.length, bytesTransferred, b, 0, b.length);
	}

	public void interrupt() {
		Thread blocker = null;
		synchronized(this) {
			interrupted = true;
			blocker = writer;
		}
		if (blocker != null)
			blocker.interrupt();
	}

	public String toString() {
		return type + " output stream " + output.hashCode()
				+ " " + owner 
				+ (id == null ? "" : " " + id);
	}
}
