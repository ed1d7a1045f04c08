/*
 * Records one occurrence of a pseudo-event class: its type and severity, the publishing thread's
 * name and stack, creation times, and the publisher's detail values. EventService builds it from
 * static fields of the class and queues it to listeners. toString renders a header with the
 * calling source location, then one line per detail, with a fixed layout for DataTransmission.
 */
package com.talveno.tunnel.services.event;

import com.talveno.tunnel.services.event.events.DataTransmission;

import java.net.Socket;

public class Event {

    public enum Type {
        STATUS, DATA, PROBLEM
    }

    ;

    public enum Severity {
        /**
         * Ordered from most to least severe; EventMask(Severity) keeps classes whose severity
         * ordinal is at most the threshold, so this order decides what a threshold admits.
         */
        SEVERE, ERROR, WARNING, INFO, FINE, FINER, FINEST
    }

    ;

    private Type type;
    private Severity severity;
    private Class<?> base;
    private Object[] details;
    /**
     * Stack of the publishing thread at construction; getCaller searches it for the publisher's
     * frame.
     */
    private StackTraceElement[] backtrace;
    private String threadName;
    /**
     * nanoTime serves ordering and intervals, while time holds the wall-clock milliseconds.
     */
    private long nanos;
    private long time;

    public Event(Class<?> baseClass, Type type, Severity severity, Object[] details) {
        this.nanos = System.nanoTime();
        this.time = System.currentTimeMillis();
        this.base = baseClass;
        this.type = type;
        this.severity = severity;
        this.backtrace = Thread.currentThread().getStackTrace();
        this.threadName = Thread.currentThread().getName();
        // The array is copied and each byte[] detail is copied again, so a buffer the publisher
        // reuses after the call does not change the queued event; other detail objects are shared.
        this.details = details.clone();
        int i = 0;
        for (Object detail : this.details) {
            if (detail instanceof byte[]) {
                byte[] oldDetail = (byte[]) detail;
                this.details[i] = new byte[oldDetail.length];
                System.arraycopy(details[i], 0, this.details[i], 0, oldDetail.length);
            }
            i += 1;
        }
    }

    public Type getType() {
        return type;
    }

    public Severity getSeverity() {
        return severity;
    }

    public Class<?> getBase() {
        return base;
    }

    /**
     * Skips the leading frames outside this package, such as Thread.getStackTrace, then the frames
     * inside it, such as this constructor and EventService. It returns the first frame after them,
     * usually the code that published. The prefix test also matches the events subpackage.
     */
    public StackTraceElement getCaller() {
        int pos = 0;
        String packageName = this.getClass().getPackage().getName();
        while (pos < backtrace.length && !backtrace[pos].getClassName().startsWith(packageName)) {
            pos += 1;
        }
        while (pos < backtrace.length && backtrace[pos].getClassName().startsWith(packageName)) {
            pos += 1;
        }
        return backtrace[pos];
    }

    public StackTraceElement[] getBacktrace() {
        return backtrace;
    }

    public String getThreadName() {
        return threadName;
    }

    public Object[] getDetails() {
        return details;
    }

    public long getTime() {
        return time;
    }

    public long getNanos() {
        return nanos;
    }

    @Override
    public String toString() {
        if (details == null) return getSeverity() + ": " + getType();

        StringBuffer sb = new StringBuffer();
        sb.append(getSeverity().toString());
        sb.append(" ");
        sb.append(base.getSimpleName());
        sb.append(" (");
        sb.append(getCaller().getFileName());
        sb.append(":");
        sb.append(getCaller().getLineNumber());
        sb.append(")");

        // DataTransmission details are read by position: two descriptive values, the current and
        // total counts, then either one payload (5 details) or a byte array with offset and length
        // (7 details).
        if (base == DataTransmission.class) {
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
                if (getDetails()[4] instanceof byte[]) {
                    sb.append(new String((byte[]) getDetails()[4]));
                } else {
                    sb.append(getDetails()[4]);
                }
                sb.append("]");
            }
            if (getDetails().length == 7) { // str.getbytes(), start, stop
                sb.append("\n  ==> [");
                // The third value is passed to String as a length and capped at 64, so at most 64
                // bytes of the buffer are shown.
                sb.append(new String((byte[]) getDetails()[4], (int) getDetails()[5], Math.min((int) getDetails()[6], 64)));
                sb.append("]");
            }
        } else {
            for (Object detail : getDetails()) {
                sb.append("\n  ==> ");
                sb.append(prettyPrint(detail));
            }
        }
        return sb.toString();
    }

    /**
     * Null prints as <null>. Strings and Throwables print as they are, byte arrays are decoded
     * with the platform charset, and sockets show local and remote endpoints. Anything else is
     * prefixed with its simple class name; for example, Integer 5 gives "Integer: 5".
     */
    public static String prettyPrint(Object detail) {
        if (detail == null) return "<null>";
        if (detail instanceof String) return (String) detail;
        if (detail instanceof Socket) {
            return "Socket: " + ((Socket) detail).getLocalSocketAddress()
                    + ":" + ((Socket) detail).getLocalPort() + "->"
                    + ((Socket) detail).getRemoteSocketAddress() + ":" + ((Socket) detail).getPort();
        }
        if (detail instanceof byte[]) {
            return new String((byte[]) detail);
        }
        if (detail instanceof Throwable) {
            return detail.toString();
        }
        return detail.getClass().getSimpleName() + ": " + detail.toString();
    }
}
