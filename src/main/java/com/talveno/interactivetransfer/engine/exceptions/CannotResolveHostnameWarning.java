package com.talveno.interactivetransfer.engine.exceptions;

import java.net.UnknownHostException;

/**
 * A host named in the agent list cannot be resolved and is left out.
 */
public class CannotResolveHostnameWarning extends TransferWarning {

    private static final long serialVersionUID = 0L;

    private String host;

    public CannotResolveHostnameWarning(String reason, String host, UnknownHostException cause) {
        super(reason + ": " + host, cause);
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
