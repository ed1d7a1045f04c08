package com.talveno.interactivetransfer.engine;

import java.io.IOException;

/**
 * The ftp:// transport. This build has no FTP client: a connection attempt fails with an
 * IOException that says so, and the engine moves on to its next URL.
 */
public class FTPStream implements TransportProtocol {
    private TransferInstance instance;

    public FTPStream(TransferEngine engine, TransferInstance instance) throws Exception {
        this.instance = instance;
    }

    public void attemptConnection() throws Exception {
        throw new IOException("ftp transfers are not available in this build: " + instance);
    }

    public void transfer() throws Exception {
        throw new IOException("ftp transfers are not available in this build: " + instance);
    }

    public void shutdown() {
    }

    public void close() throws Exception {
    }
}
