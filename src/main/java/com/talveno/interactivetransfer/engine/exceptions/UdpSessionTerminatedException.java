/*
 * Defines a TransferException subtype that only passes its reason text to the parent constructor.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class UdpSessionTerminatedException extends TransferException {
    public UdpSessionTerminatedException(String aReason) {
        super(aReason);
    }
}
