/*
 * Labels an instrumented stream as plain or wrapped in its toString text.
 */
package com.talveno.jsf.services.event;

public enum StreamType {
	RAW { public String toString() { return "Plain"; }},
	WRAPPED { public String toString() { return "Wrapped"; }}
}
