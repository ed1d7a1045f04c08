package com.talveno.interactivetransfer.engine;

/**
 * One way of moving files to or from a remote system, chosen by URL scheme.
 */
public interface TransportProtocol {

    /**
     * Connects and checks that the remote system will take the transfer.
     */
    public void attemptConnection() throws Exception;

    /**
     * Runs the transfer; returns when it has ended.
     */
    public void transfer() throws Exception;

    /**
     * Stops a running transfer.
     */
    public void shutdown();

    /**
     * Releases the connection.
     */
    public void close() throws Exception;
}
