package com.talveno.interactivetransfer.engine;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Lets java.net.URL parse the mx and plain schemes; the connection itself is made by
 * ControlStream, not through URL.openConnection.
 */
public class ControlStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        throw new UnsupportedOperationException("Use ControlStream for " + u.getProtocol() + " URLs");
    }

    @Override
    protected int getDefaultPort() {
        return 49221;
    }
}
