package com.talveno.mobilize.ddsclient.connection.udp;

/**
 * The application interface
 *
 */
public interface UdpApplication
{
    /**
     * The core life time checker.
     *
     * @return true if the application has been cancelled.
     */

    public boolean isCancelled();

    /**
     * Called when the udp core encounter errors
     *
     * @param cause the cause of the error
     */
    public void addError(Throwable cause);

}
