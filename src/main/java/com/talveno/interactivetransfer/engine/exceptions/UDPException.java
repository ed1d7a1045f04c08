/*
 * A TransferException subtype that carries only a message string.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class UDPException extends TransferException
{
    public UDPException(String txt)
    {
        super(txt);
    }
}
