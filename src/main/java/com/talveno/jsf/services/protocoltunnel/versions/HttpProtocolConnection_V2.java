/*
 * Recognises a tunnel connection carried over HTTP by reading the first line of the peer's data.
 * isSupported accepts it only when that line is a GET or POST request line whose URI begins with
 * HttpClientProtocolHandler.uriPath. The remaining overrides mark the connection as synchronous
 * and supply the HTTP client and server handlers that ProtocolConnection_V2 uses.
 */
package com.talveno.jsf.services.protocoltunnel.versions;

import com.talveno.jsf.services.protocoltunnel.handlers.ClientProtocolHandler;
import com.talveno.jsf.services.protocoltunnel.handlers.HttpClientProtocolHandler;
import com.talveno.jsf.services.protocoltunnel.handlers.HttpServerProtocolHandler;
import com.talveno.jsf.services.protocoltunnel.handlers.ServerProtocolHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * V2 protocol connection carried over HTTP requests
 */
public class HttpProtocolConnection_V2 extends ProtocolConnection_V2 {
    /**
     * Groups are method, URI, major and minor version: "POST /abc HTTP/1.0" gives "POST", "/abc",
     * "1" and "0".
     */
    protected Pattern httpHeaderPattern = Pattern.compile("(\\w+) (\\S+) HTTP/(\\d+).(\\d+)");

    public Support isSupported(InputStream inputStream) {
        BufferedReader r = new BufferedReader(
        		new InputStreamReader(inputStream));

        // Read the HTTP request line
        String input;
        try {
            // When fed the 64 peeked bytes from ProtocolConnectionBaseImpl.setupServer, a header
            // with no line terminator in that span comes back as a single line, so it fails the
            // match and is rejected.
            input = r.readLine();
        } catch (IOException e) {
            return Support.UNSUPPORTED;
        }
        if (input == null) {
            return Support.UNSUPPORTED;
        }

        //Verify that it is HTTP
        Matcher matcher = httpHeaderPattern.matcher(input);
        if (!matcher.matches() || (matcher.groupCount() != 4))
            return Support.UNSUPPORTED;


        // Is it a GET or POST request?
        if (!matcher.group(1).equalsIgnoreCase("GET") && !matcher.group(1).equalsIgnoreCase("POST"))
            return Support.UNSUPPORTED;

        // Does the URI start with the expected string
        if (!matcher.group(2).startsWith(HttpClientProtocolHandler.uriPath))
            return Support.UNSUPPORTED;

        return Support.SUPPORTED;
    }

    @Override
    protected boolean isSynchronous()

    {
        return true;
    }

    @Override
    protected ClientProtocolHandler getClientProtocolHandler() {
        return new HttpClientProtocolHandler();
    }

    @Override
    protected ServerProtocolHandler getServerProtocolHandler() {
        return new HttpServerProtocolHandler();
    }
}
