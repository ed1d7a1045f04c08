package com.talveno.jsf.services.event;

import com.talveno.jsf.services.event.events.DataTransmission;

import java.net.Socket;

/**
 * Events represent things that happened at a specific time and have a given type,
 * severity, occurring in specific classes. Events have a variable number of
 * details, although most events are merely error event or status events. All
 * the variable details are represented by objects; for byte[]s, separate
 * instances are created in order to avoid multithreading problems caused by
 * concurrent access to the same array. For events caused by data I/O via an
 * InstrumentedInputStream or InstrumentedOutputStream, the details are
 * formatted specially (see DataTransmission).
 *
 * @see DataTransmission
 * @see InstrumentedInputStream
 * @see InstrumentedOutputStream
 */
public class Event {
	/**
	 * Constants run from most to least severe, so a lower ordinal means a more severe event;
	 * EventMask depends on this order.
	 */
	public static enum Type {STATUS, DATA, PROBLEM};
	public static enum Severity {SEVERE, ERROR, WARNING, INFO, FINE, FINER, FINEST};
	
	private Class<?> base;
	private Type type;
	private Severity severity;
	private StackTraceElement[] backtrace;
	private String threadName;
	private Object[] details;
	private long time;
	/**
	 * This is set when the field is initialized, before the constructor body runs. It uses the
	 * monotonic clock, so it is for ordering and intervals, not wall time.
	 */
	private long nanos = System.nanoTime();

	/**
	 * Creates a new Event object, usually called via EventService.publishEvent()
	 * @see EventService.publishEvent()
	 * @param base The class from which the event obtains its type and severity properties
	 * @param type
	 * @param severity
	 * @param details
	 */
	public Event(Class<?> base, Type type, Severity severity, Object[] details) {
		time = System.currentTimeMillis();
		this.base = base;
		this.type = type;
		this.severity = severity;
		// Frame 0 is getStackTrace and frame 1 is this constructor. Dropping both leaves the code
		// that created the Event at index 0.
		StackTraceElement[] fullbacktrace = Thread.currentThread().getStackTrace();
		backtrace = new StackTraceElement[fullbacktrace.length - 2];
		System.arraycopy(fullbacktrace, 2, backtrace, 0, backtrace.length);
		threadName = Thread.currentThread().getName();
		// details must be non-null; an empty array is fine. The clone is shallow, so the loop
		// below gives each byte[] its own copy.
		this.details = details.clone();
		int i = 0;
		for(Object o : this.details) {
			if (o instanceof byte[]) {
				int size = ((byte[]) o).length;
				this.details[i] = new byte[size];
				System.arraycopy(details[i], 0, this.details[i], 0, size);
			}
			i++;
		}
	}
	
	/**
	 * Accessor for the type of this event.
	 * @return The type of this event
	 */
	public Type getType() {
		return type;
	}
	
	/**
	 * Accessor for the severity of this event.
	 * @return The severity of this event
	 */
	public Severity getSeverity() {
		return severity;
	}
	
	/**
	 * Accessor for the base Event class from which this Event obtains its metadata.
	 * @return The base class for this event
	 */
	public Class<?> getBase() {
		return base;
	}
	
	/**
	 * Retrieves the caller frame of this event: the first frame in the stored backtrace
	 * that follows the frames belonging to this package.
	 * @return A StackTraceElement that is the caller of this event
	 */
	public StackTraceElement getCaller() {
		// The first frames belong to this package (for example EventService and the instrumented
		// streams). The first frame after that run is the publisher. The startsWith test also
		// matches subpackages such as the events package.
		int backtraceIndex = 0;
		String stackClassName = null;
		String myName = getClass().getPackage().getName();
		while (backtraceIndex < backtrace.length) {
			stackClassName = backtrace[backtraceIndex].getClassName();
			if (stackClassName.startsWith(myName))
				break;
			backtraceIndex++;
		}
		while (backtraceIndex < backtrace.length) {
			stackClassName = backtrace[backtraceIndex].getClassName();
			if (!stackClassName.startsWith(myName))
				break;
			backtraceIndex++;
		}
		// An Event made outside this package has no such frames, or has them only below its
		// creator (a listener called on the publisher thread); its creator is the caller.
		if (backtraceIndex == backtrace.length)
			backtraceIndex = 0;

		return backtrace[backtraceIndex];
	}
	
	/**
	 * Obtain the backtrace for this event, taken when the event was created.
	 * @return A StackTraceElement array
	 */
	public StackTraceElement[] getBacktrace() {
		return backtrace;
	}
	
	/**
	 * Obtain the name of the thread that created this event.
	 * @return The name of this Event's thread
	 */
	public String getThreadName() {
		return threadName;
	}
	
	
	/**
	 * Obtain any specific detail objects associated with this event. The length,
	 * values, and types of these objects are entirely context specific.
	 * @return An array of objects that occurred in this event.
	 */
	public Object[] getDetails() {
		return details;
	}
	
	/**
	 * Accessor for an event's creation time.
	 * @return The creation time, in number of millis since midnight of January 1,
	 *         1970. This is the same encoding used by System.currentTimeMillis().
	 */
	public long getTime() {
		return time;
	}
	
	public long getNanos() {
		return nanos;
	}
	
	/**
	 * Generate a pretty print string representation of this event.
	 * @return A string embodying an intelligently formatted view of this
	 *         event
	 */
	public String toString() {
		if (details == null)
			return getSeverity() + ": " + getType();
		
		StringBuffer sb = new StringBuffer();
		sb.append(getSeverity().toString());
		sb.append(" ");
		sb.append(base.getSimpleName());
		sb.append(" (");
		sb.append(getCaller().getFileName());
		sb.append(":");
		sb.append(getCaller().getLineNumber());
		sb.append(")");

		// DataTransmission details are laid out as stream, direction, count, running total. Then
		// comes either one value (5 details) or buffer, offset, length (7 details), as the
		// instrumented streams publish them.
		if (base == DataTransmission.class) {
			// Peek inside this event for a little more info
			sb.append("\n  ==> ");
			sb.append(getDetails()[0]);
			sb.append("\n  ==> ");
			sb.append(getDetails()[1]);
			sb.append("\n  ==> Current: ");
			sb.append(getDetails()[2]);
			sb.append("\n  ==> Total: ");
			sb.append(getDetails()[3]);
			if (getDetails().length == 5) {
				sb.append("\n  ==> [");
				if (getDetails()[4] instanceof byte[])
					sb.append(new String((byte[]) getDetails()[4]));
				else
					sb.append(getDetails()[4]);
				sb.append("]");
			}
			if (getDetails().length == 7) {
				sb.append("\n  ==> [");
				// At most 64 bytes are shown, starting at the recorded offset, decoded with the
				// platform default charset.
				sb.append(new String((byte[]) getDetails()[4], ((Integer)getDetails()[5]).intValue(), Math.min(((Integer)getDetails()[6]).intValue(), 64)));
				sb.append("]");
			}
		}
		else 
			for(Object o : getDetails()) {
				sb.append("\n  ==> ");
				sb.append(Event.prettyPrint(o));
			}
		return sb.toString();
	}
	
	/**
	 * Handles null. Strings and byte[] are shown bare, with bytes decoded using the default
	 * charset. Other objects are prefixed with their simple class name.
	 */
	public static String prettyPrint(Object o) {
		if (o == null) return "<null>";
		if (o instanceof String) return (String)o;
		if (o instanceof Socket) return "Socket: " + ((Socket)o).getLocalSocketAddress() + ":" + ((Socket)o).getLocalPort() + "->" + ((Socket)o).getRemoteSocketAddress() + ":" + ((Socket)o).getPort();
		if (o instanceof byte[]) return new String((byte[]) o);
		if (o instanceof Throwable) return o.toString();
		return o.getClass().getSimpleName() + ": " + o.toString();
	}
}
