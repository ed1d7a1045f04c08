/*
 * Tunnels data between a plain (raw) stream pair and an encoded stream pair; subclasses supply the
 * peer connection and the encoding through connectToPeer, encodeProtocolStreamImpl and
 * decodeProtocolStreamImpl. setup() moves the state from INITIALIZED through an optional
 * CONNECTING step and HANDSHAKING to TUNNELLING. startTransferThreads() then runs one thread that
 * feeds raw input to the encoder and one that writes decoded data to raw output, each looping only
 * while the state is TUNNELLING. Stream failures and end of input call terminate(), which makes
 * CLOSED final, interrupts the threads and closes every stream. A monitor thread started on
 * INITIALIZED also terminates the connection when no encode or decode call happens within the
 * inactivity limit, and every stream is wrapped in an instrumented class that counts bytes,
 * publishes transmission events and can be interrupted.
 */
package com.talveno.tunnel.services.protocol;

import com.talveno.tunnel.services.event.EventService;
import com.talveno.tunnel.services.event.events.DataTransmission;
import com.talveno.tunnel.services.event.events.EndOfProtocolInputStream;
import com.talveno.tunnel.services.event.events.IOExceptionEvent;
import com.talveno.tunnel.services.event.events.InactivityTimeoutExpired;
import com.talveno.tunnel.services.event.events.PrivateError;
import com.talveno.tunnel.services.event.events.ProtocolStateChanged;
import com.talveno.tunnel.services.event.events.ThreadFinished;
import com.talveno.tunnel.services.event.events.ThreadStarted;
import com.talveno.tunnel.services.event.events.UnexpectedPacketLengthReceived;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProtocolConnection {
	/**
	 * Length of the single buffer that encoder and decoder each allocate, so one chunk handed on
	 * or written is at most 65535 bytes.
	 */
	private static int BUFFER_SIZE = 65535;

	public enum State {INITIALIZED, CONNECTING, HANDSHAKING, TUNNELLING, CLOSED};
	/**
	 * Monitor sleep in milliseconds, so an idle connection is closed at the first check after the
	 * limit passes, up to about 10 s late.
	 */
	private static final int INACTIVITY_TIMEOUT_CHECK = 10000;

	private String peerHost;
	private int peerPort;
	/**
	 * Idle limit in milliseconds, compared against the wall-clock time since lastAccessTime.
	 */
	private long maximumInactivityTimeout = 65000;
	/**
	 * Picks which stream pair setup() expects to be given and whether the handshake request or
	 * response side runs.
	 */
	private boolean client;
	private State state;
	/**
	 * Stamped on INITIALIZED and on every encode or decode call, and read by the monitor thread.
	 */
	private long lastAccessTime;
	private Thread accessMonitor;
	/**
	 * The raw pair carries plain data: encoder reads rawInput and decoder writes rawOutput.
	 */
	private InstrumentedInputStream rawInput;
	private InstrumentedOutputStream rawOutput;
	/**
	 * The encoded pair reaches subclasses through the protected getters; this class itself only
	 * names it in thread names and events and closes it in terminate().
	 */
	private InstrumentedInputStream encodedInput;
	private InstrumentedOutputStream encodedOutput;
	private List<PropertyChangeListener> propertyChangeListeners;
	/**
	 * readerThread runs encoder() and writerThread runs decoder(); both are interrupted by
	 * terminate().
	 */
	private Thread readerThread;
	private Thread writerThread;

	public boolean setup() {
		setState(State.INITIALIZED);
		// only connect if we were not provided the "other half" stream
		if ((!client && (rawInput == null && rawOutput == null)) || (client && (encodedInput == null && encodedOutput == null))) {
			setState(State.CONNECTING);
			// On failure, setup returns false and the state is left at CONNECTING.
			if (!connectToPeer()) {
				return false;
			}
		}
		// TUNNELLING is reached whatever the handshake method returns.
		setState(State.HANDSHAKING);
		if (client) {
			performHandshakeRequest();
		} else {
			performHandshakeResponse();
		}
		setState(State.TUNNELLING);
		return true;
	}

	/**
	 * Call only after setup() returned true; otherwise the state is not TUNNELLING and both loops
	 * exit at once.
	 */
	public void startTransferThreads() {
		readerThread = new Thread("Encoder " + peerHost + ":" + peerPort + " " + encodedOutput) {
			@Override
			public void run() {
				EventService.publishEvent(ThreadStarted.class, this, Thread.currentThread().getName());
				try {
					encoder();
					EventService.publishEvent(ThreadFinished.class, this, Thread.currentThread().getName());
				} catch (Throwable e) {
					// A Throwable is only reported here; this path does not call terminate().
					EventService.publishEvent(PrivateError.class, this, Thread.currentThread().getName(), e);
				}
			}
		};
		writerThread = new Thread("Decoder " + peerHost + ":" + peerPort + " " + encodedInput) {
			@Override
			public void run() {
				EventService.publishEvent(ThreadStarted.class, this, Thread.currentThread().getName());
				try {
					decoder();
					EventService.publishEvent(ThreadFinished.class, this, Thread.currentThread().getName());
				} catch (Throwable e) {
					EventService.publishEvent(PrivateError.class, this, Thread.currentThread().getName(), e);
				}
			}
		};
		readerThread.start();
		writerThread.start();
	}
	
	/**
	 * Default handshakes do nothing and report success; subclasses may override them, and they run
	 * while the state is HANDSHAKING.
	 */
	protected boolean performHandshakeRequest() {
		return true;
	}
	
	protected boolean performHandshakeResponse() {
		return true;
	}

	/**
	 * The same buffer is reused on every pass, so encodeProtocolStreamImpl must be done with the
	 * first bytes of it before returning.
	 */
	protected void encoder() {
		// nothing to encode without a raw input stream
		if (rawInput == null) {
			return;
		}
		byte[] data = new byte[BUFFER_SIZE];
		while (state == State.TUNNELLING) {
			int read = 0;
			try {
				// Through the instrumented wrapper, which returns -1 once interrupted and reads at
				// most what the underlying stream reports available.
				read = rawInput.read(data);
			} catch (IOException e) {
				// After terminate() has closed the streams, the resulting exception is expected
				// and no event is published.
				if (state != State.CLOSED) {
					terminate();
					EventService.publishEvent(IOExceptionEvent.class, e, rawInput);
				}
				break;
			}
			// A return of 0 ends the tunnel here, unlike decoder, where 0 just polls again.
			if (read <= 0) {
				// terminate() runs first, so listeners of the event already see the connection
				// CLOSED.
				terminate();
				EventService.publishEvent(EndOfProtocolInputStream.class);
				break;
			}
			try {
				// XXX: this might block; consider making it non-blocking
				encodeProtocolStream(data, read);
			} catch (IOException e) {
				if (state != State.CLOSED) {
					terminate();
					EventService.publishEvent(IOExceptionEvent.class, e, encodedOutput);
				}
				break;
			}
		}
	}
	
	/**
	 * decodeProtocolStream is expected to place decoded bytes at the start of the buffer and
	 * return their count, 0 when nothing is ready yet, or a negative value at end of input.
	 */
	protected void decoder() {
		byte[] data = new byte[BUFFER_SIZE];
		while (state == State.TUNNELLING) {
			int read = 0;
			try {
				read = decodeProtocolStream(data);
			} catch (IOException e) {
				if (state != State.CLOSED) {
					terminate();
					EventService.publishEvent(IOExceptionEvent.class, e, encodedInput);
				}
				break;
			}
			if (read > 0) {
				try {
					rawOutput.write(data, 0, read);
					// Flushing each chunk pushes decoded data to the raw side at once instead of
					// leaving it buffered.
					rawOutput.flush();
				} catch (IOException e) {
					if (state != State.CLOSED) {
						terminate();
						EventService.publishEvent(IOExceptionEvent.class, e, rawOutput);
					}
					break;
				}
			} else if (read < 0) {
				terminate();
				EventService.publishEvent(EndOfProtocolInputStream.class, this, encodedInput);
				break;
			}
		}
	}

	/**
	 * Example: INITIALIZED stamps lastAccessTime and starts this thread at t = 0; with no encode
	 * or decode calls and a 65000 ms limit, the checks at 10, 20 … 60 s pass, and the one at about
	 * 70 s terminates.
	 */
	private void monitor() {
		try {
			while (state != State.CLOSED) {
				try {
					Thread.sleep(INACTIVITY_TIMEOUT_CHECK);
				} catch (InterruptedException e) {
					return;
				}
				// if we have not written or received anything for a while then
				// it's time to close and let this thread die
				if (System.currentTimeMillis() - lastAccessTime > maximumInactivityTimeout) {
					EventService.publishEvent(InactivityTimeoutExpired.class, System.currentTimeMillis(), this, lastAccessTime, maximumInactivityTimeout);
					// terminate() sets CLOSED, so the loop condition ends this thread after this
					// check.
					terminate();
				}
			}
		} catch (Throwable e) {
			// Any Throwable ends the monitor, after which no inactivity timeout is enforced for
			// this connection.
			e.printStackTrace();
		}
	}

	/**
	 * Called only from setup() when the needed pair is missing; returning false makes setup()
	 * return false.
	 */
	protected abstract boolean connectToPeer();

	public int decodeProtocolStream(byte[] buf) throws IOException {
		// The stamp is taken before decoding, so a decode that blocks longer than the idle limit
		// lets the monitor close the connection.
		lastAccessTime = System.currentTimeMillis();
		return decodeProtocolStreamImpl(buf);
	}

	public int encodeProtocolStream(byte[] buf, int bytes) throws IOException {
		lastAccessTime = System.currentTimeMillis();
		return encodeProtocolStreamImpl(buf, bytes);
	}

	/**
	 * Returns the count of decoded bytes placed at the start of buf, 0 if none yet, or a negative
	 * value at end of input.
	 */
	abstract protected int decodeProtocolStreamImpl(byte[] buf) throws IOException;

	/**
	 * Only the first bytes entries of buf are valid.
	 */
	abstract protected int encodeProtocolStreamImpl(byte[] buf, int bytes) throws IOException;

	/**
	 * State goes to CLOSED first, so the loops see the exceptions caused by the closes below as
	 * expected. Each stream is interrupted before it is closed so a later read returns -1, and the
	 * close ends a read already waiting. Close failures are ignored. Listeners are cleared only
	 * after setState has already told them about CLOSED. A second call repeats the interrupts and
	 * closes but publishes no new state change.
	 */
	public void terminate() {
		setState(State.CLOSED);
		// terminate() is also called from the transfer threads themselves; the calling thread then
		// interrupts itself and its interrupt flag stays set.
		if (readerThread != null && readerThread.isAlive()) {
			readerThread.interrupt();
		}
		if (writerThread != null && writerThread.isAlive()) {
			writerThread.interrupt();
		}
		if (encodedInput != null) {
			encodedInput.interrupt();
			try {
				encodedInput.close();
			} catch (Throwable thr) {
			}
		}
		if (encodedOutput != null) {
			encodedOutput.interrupt();
			try {
				encodedOutput.close();
			} catch (Throwable thr) {
			}
		}
		if (rawInput != null) {
			rawInput.interrupt();
			try {
				rawInput.close();
			} catch (Throwable thr) {
			}
		}
		if (rawOutput != null) {
			rawOutput.interrupt();
			try {
				rawOutput.close();
			} catch (Throwable thr) {
			}
		}
		propertyChangeListeners.clear();
	}
	
	public State getState() {
		return state;
	}
		
	/**
	 * Skipping repeats and any change after CLOSED means each transition is published once; a
	 * second terminate() returns here at once.
	 */
	protected void setState(State state) {
		if (state == this.state) {
			return;
		}
		if (this.state == State.CLOSED) {
			return;
		}
		State old = this.state;
		this.state = state;
		switch (this.state) {
			case CLOSED:
				// Wakes the monitor from its sleep so it ends.
				accessMonitor.interrupt();
				break;
			case INITIALIZED:
				// Resets the idle clock so the first check measures from setup() rather than from
				// construction.
				lastAccessTime = System.currentTimeMillis();
				accessMonitor = new Thread("Inactivity timer for " + this) {
					@Override
					public void run() {
						monitor();
					}
				};
				accessMonitor.start();
				break;
		}
		// On the first call the old state is null; the event is published before listeners are
		// told, both on the caller's thread.
		EventService.publishEvent(ProtocolStateChanged.class, this, old, state);
		propertyChanged(new PropertyChangeEvent(this, "state", old, state));
	}

	public ProtocolConnection() {
		// A copy-on-write list lets a listener remove itself while propertyChanged is iterating,
		// since the iterator works on a snapshot.
		propertyChangeListeners = new CopyOnWriteArrayList<PropertyChangeListener>();
	}

	public void addPropertyChangeListener(PropertyChangeListener aListener) {
		propertyChangeListeners.add(aListener);
	}

	public void removePropertyChangeListener(PropertyChangeListener aListener) {
		propertyChangeListeners.remove(aListener);
	}

	/**
	 * Listeners run synchronously, so a slow listener delays the state change's caller, including
	 * the transfer threads.
	 */
	protected void propertyChanged(PropertyChangeEvent anEvent) {
		Iterator<PropertyChangeListener> listeners = propertyChangeListeners.iterator();
		while (listeners.hasNext()) {
			PropertyChangeListener listener = listeners.next();
			listener.propertyChange(anEvent);
		}
	}
	
	public boolean isClient() {
		return client;
	}
	
	public void setClient(boolean client) {
		this.client = client;
	}
	
	public long getMaximumInactivityTimeout() {
		return maximumInactivityTimeout;
	}
	
	public void setMaximumInactivityTimeout(long maximumInactivityTimeout) {
		this.maximumInactivityTimeout = maximumInactivityTimeout;
	}

	public String getPeerHost() {
		return peerHost;
	}
	
	public void setPeerHost(String peerHost) {
		this.peerHost = peerHost;
	}

	public int getPeerPort() {
		return peerPort;
	}
	
	public void setPeerPort(int peerPort) {
		this.peerPort = peerPort;
	}

	protected InputStream getRawInputStream() {
		return rawInput;
	}

	protected OutputStream getRawOutputStream() {
		return rawOutput;
	}

	/**
	 * Each call replaces the wrapper with a fresh one whose byte count and start time are reset;
	 * set it before setup(), which checks these fields for null.
	 */
	public void setRawInputStream(InputStream rawInput, String id) {
		this.rawInput = new InstrumentedInputStream(rawInput, StreamType.RAW, this, id);
	}

	public void setRawOutputStream(OutputStream rawOutput, String id) {
		this.rawOutput = new InstrumentedOutputStream(rawOutput, StreamType.RAW, this, id);
	}

	protected InputStream getEncodedInputStream() {
		return encodedInput;
	}

	/**
	 * Takes a stream that is already instrumented and stores it without wrapping it again.
	 */
	protected void setEncodedInputStream(InstrumentedInputStream encodedInput) {
		this.encodedInput = encodedInput;
	}

	public void setEncodedInputStream(InputStream encodedInput, String id) {
		this.encodedInput = new InstrumentedInputStream(encodedInput, StreamType.WRAPPED, this, id);
	}

	protected OutputStream getEncodedOutputStream() {
		return encodedOutput;
	}

	public void setEncodedOutputStream(InstrumentedOutputStream encodedOutput) {
		this.encodedOutput = encodedOutput;
	}

	public void setEncodedOutputStream(OutputStream encodedOutput, String id) {
		this.encodedOutput = new InstrumentedOutputStream(encodedOutput, StreamType.WRAPPED, this, id);
	}

	/**
	 * Adds raw bytes read and raw bytes written, so both directions of plain data count and
	 * encoded bytes do not.
	 */
	public long getTotalBytesSent() {
		long total = 0;
		if (rawInput != null) {
			total += rawInput.getBytesTransferred();
		}
		if (rawOutput != null) {
			total += rawOutput.getBytesTransferred();
		}
		return total;
	}
	
	/**
	 * Sums the two average rates since each wrapper was created, not a recent rate: 10,000,000
	 * bytes over 100 s gives 100,000 per side.
	 */
	public long getCurrentTransferRate() {
		long total = 0;
		if (rawInput != null) {
			total += rawInput.getBytesPerSecond();
		}
		if (rawOutput != null) {
			total += rawOutput.getBytesPerSecond();
		}
		return total;
	}
	
	@Override
	public String toString() {
		// A null peerHost shows as "local pc".
		return this.getClass().getSimpleName() + " connection to " + (peerHost == null ? "local pc" : peerHost) + ":" + peerPort;
	}
	
	/** 
	 * Knows about the type of stream in the system: raw or wrapped 
	 */
	protected static enum StreamType {
		RAW {
			@Override
			public String toString() {
				return "Plain";
			}
		},
		WRAPPED {
			@Override
			public String toString() {
				return "Wrapped";
			}
		}
	}
	
	/**
	 * A wrapper for output streams. Tracks throughput and publishes
	 * data transmission events.
	 */
	protected class InstrumentedOutputStream extends OutputStream {
	
		private StreamType type;
		private ProtocolConnection owner;
		private OutputStream output;
		private long bytesTransferred;
		private String id;
		private long startedTime;
		/**
		 * Thread currently inside an underlying call, kept so interrupt() can wake it.
		 */
		private Thread writer;
		/**
		 * Once set it is never cleared, and write and flush then return without doing anything.
		 */
		private boolean interrupted;

		InstrumentedOutputStream(OutputStream output, StreamType type, ProtocolConnection owner) {
			this(output, type, owner, null);
		}

		InstrumentedOutputStream(OutputStream output, StreamType type, ProtocolConnection owner, String id) {
			this.output = output;
			this.bytesTransferred = 0;
			this.startedTime = System.currentTimeMillis();
			this.type = type;
			this.owner = owner;
			this.id = id;
			this.interrupted = false;
		}
		
		public void setId(String id) {
			this.id = id;
		}
		
		public long getBytesTransferred() {
			return bytesTransferred;
		}
	
		/**
		 * Whole seconds only: 5000 bytes after 2.9 s gives 5000 / 2 = 2500.
		 */
		public long getBytesPerSecond() {
			long seconds = (System.currentTimeMillis() - startedTime) / 1000;
			// less than a second elapsed: avoid dividing by zero
			return seconds > 0 ? bytesTransferred / seconds : bytesTransferred;
		}
		
		public void write(int b) throws IOException {
			// Checking the flag and recording the thread under one lock means interrupt() either
			// sees this thread or this call sees the flag.
			synchronized (this) {
				if (interrupted) {
					return;
				}
				writer = Thread.currentThread();
			}
			output.write(b);
			writer = null;
			bytesTransferred += 1;
			EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.TRANSMIT, 1, bytesTransferred, b);
		}
	
		/**
		 * Not gated on the flag, so terminate() can still close after interrupting.
		 */
		public void close() throws IOException {
			synchronized (this) {
				writer = Thread.currentThread();
			}
			output.close();
			writer = null;
		}
	
		public void flush() throws IOException {
			synchronized (this) {
				if (interrupted) {
					return;
				}
				writer = Thread.currentThread();
			}
			output.flush();
			writer = null;
		}
	
		public void write(byte[] b, int off, int len) throws IOException {
			synchronized (this) {
				if (interrupted) {
					return;
				}
				writer = Thread.currentThread();
			}
			output.write(b, off, len);
			writer = null;
			bytesTransferred += len;
			EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.TRANSMIT, len, bytesTransferred, b, off, len);
		}
	
		public void write(byte[] b) throws IOException {
			synchronized (this) {
				if (interrupted) {
					return;
				}
				writer = Thread.currentThread();
			}
			output.write(b);
			writer = null;
			bytesTransferred += b.length;
			EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.TRANSMIT, b.length, bytesTransferred, b, 0, b.length);
		}

		/**
		 * The thread is taken under the lock but interrupted outside it.
		 */
		public void interrupt() {
			Thread toInterrupt = null;
			synchronized (this) {
				interrupted = true;
				toInterrupt = writer;
			}
			if (toInterrupt != null) {
				toInterrupt.interrupt();
			}
		}

		public String toString() {
			// The hash code tells apart wrappers of different underlying streams.
			return type + " output stream " + output.hashCode() + " " + owner + (id == null ? "" : " " + id);
		}
		
	}
	
	protected class InstrumentedInputStream extends InputStream {
	
		private StreamType type;
		private ProtocolConnection owner;
		private InputStream input;
		private long bytesTransferred;
		private String id;
		private long startedTime;
		private Thread reader;
		private boolean interrupted;
	
		/**
		 * Leaves input, type and owner null and the flag false.
		 */
		InstrumentedInputStream() {
		}
		
		InstrumentedInputStream(InputStream input, StreamType type, ProtocolConnection owner) {
			this(input, type, owner, null);
		}
		
		InstrumentedInputStream(InputStream input,  StreamType type, ProtocolConnection owner, String id) {
			this.input = input;
			this.bytesTransferred = 0;
			this.startedTime = System.currentTimeMillis();
			this.type = type;
			this.owner = owner;
			this.id = id;
			this.interrupted = false;
		}
		
		public long getBytesPerSecond() {
			long seconds = (System.currentTimeMillis() - startedTime) / 1000;
			// less than a second elapsed: avoid dividing by zero
			return seconds > 0 ? bytesTransferred / seconds : bytesTransferred;
		}

		public void setId(String id) {
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
		
		public long getBytesTransferred() {
			return bytesTransferred;
		}
	
		public int read() throws IOException {
			synchronized (this) {
				if (interrupted) {
					return -1;
				}
				reader = Thread.currentThread();
			}
			int c = _read();
			reader = null;
			bytesTransferred += 1;
			EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, 1, bytesTransferred, c);
			return c;
		}
	
		/**
		 * Reads one byte at a time into 4096 bytes, and skips a single leading newline. For
		 * "\nabc\n", the first newline is skipped and the second returns "abc" trimmed; a second
		 * newline with nothing before it returns "". End of input with nothing read returns null.
		 * Bytes are turned into text with the platform default charset.
		 */
		public String readLine() throws IOException {
			byte[] buf = new byte[4096];
			int i = 0;
			boolean newline = true;
			while (i < buf.length) {
				int c;
				synchronized (this) {
					if (interrupted) {
						return null;
					}
					reader = Thread.currentThread();
				}
				c = _read();
				reader = null;
				switch (c) {
					// There is no break, so a newline that ends a line falls into the -1 case,
					// which builds the result.
					case '\n' :
						if (i == 0 && newline) {
							newline = false;
							continue;
						}
					case -1 :
						// Tells real end of input from a newline that fell through.
						if (c == -1 && i == 0) {
							return null;
						}
						String read = new String(buf, 0, i).trim();
						bytesTransferred += i;
						EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, 1,  bytesTransferred, read);
						return read;
					default :
						buf[i++] = (byte) c;
				}
			}
			// With no terminator in 4096 bytes, all of them are returned untrimmed after this
			// event.
			EventService.publishEvent(UnexpectedPacketLengthReceived.class, this, 4096,  buf);
			return new String(buf);
		}
	
		public int available() throws IOException {
			return input.available();
		}
	
		/**
		 * Not gated on the flag, so it still closes after interrupt().
		 */
		public void close() throws IOException {
			synchronized (this) {
				reader = Thread.currentThread();
			}
			input.close();
			reader = null;
		}
	
		public synchronized void mark(int readAheadLimit) {
			input.mark(readAheadLimit);
		}
	
		public boolean markSupported() {
			return input.markSupported();
		}
	
		/**
		 * On n >= 0 the count grows by n and the event carries the buffer; on -1 the event has the
		 * negative count and no data.
		 */
		public int read(byte[] b, int off, int len) throws IOException {
			synchronized (this) {
				if (interrupted) {
					return -1;
				}
				reader = Thread.currentThread();
			}
			int n = _read(b, off, len);
			reader = null;
			if (n >= 0) {
				bytesTransferred += n;
				EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, n,  bytesTransferred, b, off, len);
			} else {
				EventService.publishEvent(DataTransmission.class, this, DataTransmission.Direction.RECEIVE, n,  bytesTransferred);
			}
			return n;
		}
	
		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}
	
		public synchronized void reset() throws IOException {
			input.reset();
		};
	
		public long skip(long n) throws IOException {
			return input.skip(n);
		}
	
		public void interrupt() {
			Thread toInterrupt = null;
			synchronized (this) {
				interrupted = true;
				toInterrupt = reader;
			}
			if (toInterrupt != null) {
				toInterrupt.interrupt();
			}
		}
		
		public boolean isInterrupted() {
			return interrupted;
		}
	
		/**
		 * Blocks in read() until data or the end of the stream (-1), which available() alone
		 * cannot tell apart from no data yet. terminate() interrupts and then closes the stream,
		 * which ends a waiting read.
		 */
		protected int _read() throws IOException {
			if (isInterrupted()) {
				return -1;
			}
			return input.read();
		}
	
		/**
		 * Example: with 100 bytes available and len 65535 it asks for 100; with 0 available it
		 * asks for the full 65535 and blocks.
		 */
		protected int _read(byte[] b, int off, int len) throws IOException {
			int bytesAvailable = input.available();
			if (isInterrupted()) {
				return -1;
			}
			// Capped at what is available, so the underlying read does not wait for more; with
			// nothing available it blocks for the next bytes or the end of the stream.
			return input.read(b, off, bytesAvailable > 0 ? Math.min(bytesAvailable, len) : len);
		}
	
		public String toString() {
			// Unlike the output wrapper, this uses the underlying stream's own toString.
			return type + " input stream " + input + " " + owner + (id == null ? "" : " " + id);
		}
		
		
	}

}
