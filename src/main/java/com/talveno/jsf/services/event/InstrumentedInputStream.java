package com.talveno.jsf.services.event;

import com.talveno.jsf.services.event.events.DataTransmission;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream, counts received bytes and publishes DataTransmission per read. With nothing
 * available, a read sleeps 100 ms so interrupt() can stop it, then blocks in the wrapped read.
 */
public class InstrumentedInputStream extends InputStream {
	private Object owner;
	private StreamType type;
	private InputStream input;
	private long bytesTransferred;
	private String id;
	private long startedTime;
	private Thread reader;
	private boolean interrupted;

	public InstrumentedInputStream() {}
	
	public InstrumentedInputStream(InputStream input, StreamType type, Object owner) {
		this(input, type, owner, null);
	}
	
	public InstrumentedInputStream(InputStream input, StreamType type, Object owner, String id) {
		this.input = input;
		bytesTransferred = 0;
		startedTime = System.currentTimeMillis();
		this.type = type;
		this.owner = owner;
		this.id = id;
		this.interrupted = false;
	}
	
	/**
	 * Uses whole seconds, and under 1 s returns the total. Example: 5000 bytes after 2.9 s gives
	 * 5000/2 = 2500.
	 */
	public long getBytesPerSecond() {
		long seconds = (System.currentTimeMillis()-startedTime)/1000;
		return seconds == 0 ? bytesTransferred : bytesTransferred/seconds;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getId()
	{
		return id;
	}
	
	public long getBytesTransferred() {
		return bytesTransferred;
	}

	@SuppressWarnings("unchecked")
	public int read()
	throws IOException {
		// Set under the lock, so interrupt() either sees the flag set before the read starts or
		// finds this thread to interrupt.
		synchronized(this) {
			if (interrupted) return -1;
			reader = Thread.currentThread();
		}
		int c = _read();
		reader = null;
		bytesTransferred++;
		EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, 1, bytesTransferred, c);
		return c;
	}

	@SuppressWarnings("unchecked")
	public String readLine()
	throws IOException {
		// Lines are limited to 8192 bytes; a full buffer without a newline ends the loop with
		// null.
		byte[] buffer = new byte[8192];
		int byteRead, index = 0;
		String line = null;
		boolean first = true;
		while (index < buffer.length) {
			synchronized(this) {
				// Interruption returns null, the same as end of stream.
				if (interrupted) return null;
				reader = Thread.currentThread();
			}
			byteRead = _read();
			reader = null;
			switch(byteRead) {
			// End of stream. Do we have a partial line?
			case -1:
				// Return null to indicate that nothing was left in the
				// stream.
				if (index == 0) return null;
				// Return the partial line
				line = new String(buffer, 0, index).trim();
				// Only the line's bytes are counted, not the newline; trim also drops a trailing
				// CR.
				bytesTransferred += index;
				EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, 1, bytesTransferred, line);
				return line;
			// Skip beginning NL
			case '\n':
				// Only an empty line at the very start is skipped; later empty lines return "".
				if (index == 0 && first) {
					first = false;
					continue;
				}
				line = new String(buffer, 0, index).trim();
				bytesTransferred += index;
				EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, 1, bytesTransferred, line);
				return line;
			default:
				buffer[index++] = (byte) byteRead;
			}
		}
		return null;
	}
	
	public int available()
	throws IOException {
		return input.available();
	}

	public void close()
	throws IOException {
		synchronized(this) {
			reader = Thread.currentThread();
		}
		input.close();
		reader = null;
	}
	
	public synchronized void mark(int readlimit) {
		input.mark(readlimit);
	}

	public boolean markSupported() {
		return input.markSupported();
	}

	@SuppressWarnings("unchecked")
	public int read(byte[] buffer, int off, int len)
	throws IOException {
		synchronized(this) {
			if (interrupted) return -1;
			reader = Thread.currentThread();
		}
		// _read limits len to what is available, so fewer bytes than asked may come back.
		int count = _read(buffer, off, len);
		reader = null;
		if (count >= 0) {
			bytesTransferred += count;
			EventService.publishEvent(DataTransmission.class,
									  this,
			                          DataTransmission.Direction.RECEIVE,
			                          count,
			                          bytesTransferred,
			                          buffer,
			                          off,
			                          len);
		}
		else {
			// End of stream or interruption publishes the short 5-detail form without data.
			EventService.publishEvent(DataTransmission.class,
					  				  this,
					  				  DataTransmission.Direction.RECEIVE,
					  				  count,
					  				  bytesTransferred);
		}
		return count;
	}

	public int read(byte[] buffer)
	throws IOException {
		return read(buffer, 0, buffer.length);
	}

	public synchronized void reset()
	throws IOException {
		input.reset();
	}

	public long skip(long n)
	throws IOException {
		return input.skip(n);
	}
	
	public void interrupt() {
		Thread blocker = null;
		synchronized(this) {
			interrupted = true;
			blocker = reader;
		}
		if (blocker != null)
			blocker.interrupt();
	}
	
	public boolean isInterrupted() {
		return interrupted;
	}
	
	protected int _read()
	throws IOException {
		// With nothing available, sleeps 100 ms once and rechecks the interrupt flag (which covers
		// the swallowed InterruptedException), then reads: available() is 0 at end of stream too,
		// and only read returns -1 there.
		if (available() == 0 && !isInterrupted()) {
			try { Thread.sleep(100); } catch (InterruptedException discard) {}
		}
		if (isInterrupted()) return -1;
		return input.read();
	}
	
	protected int _read(byte[] buffer, int off, int len)
	throws IOException {
		int available = 0;
		if ((available = input.available()) == 0 && !isInterrupted()) {
			try { Thread.sleep(100); } catch (InterruptedException discard) {}
		}
		if (isInterrupted()) return -1;
		// Reading at most available bytes keeps this call from blocking; with none available it
		// reads one byte, or -1 at end of stream.
		return input.read(buffer, off, Math.min(Math.max(available, 1), len));
	}
	
	public String toString() {
		return type + " input stream " + input
				+ " " + owner 
				+ (id == null ? "" : " " + id);
	}
}
