/*
 * A DataTransmissionException subtype that carries only a message string.
 */
package com.talveno.interactivetransfer.engine.exceptions;

public class PacketRetransmissionExceededException extends DataTransmissionException
{
    public PacketRetransmissionExceededException(String message)
    {
        super(message);
    }
}
