package com.talveno.interactivetransfer.engine.exceptions;

/**
 * Hidden (obfuscated) settings could not be turned into settings.
 */
public class ObfuscatedPropertiesException extends ConfigurationException {

    private static final long serialVersionUID = 0L;

    public ObfuscatedPropertiesException(String reason, Throwable cause) {
        super(reason);
        initCause(cause);
    }
}
