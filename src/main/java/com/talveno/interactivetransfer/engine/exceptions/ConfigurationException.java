package com.talveno.interactivetransfer.engine.exceptions;

/** A setting is missing or has a value the engine cannot use. */
public class ConfigurationException extends TransferException {

    private static final long serialVersionUID = 0L;

    public ConfigurationException(String reason) {
        super(reason);
    }
}
