package com.talveno.interactivetransfer.engine.exceptions;

/**
 * A setting needed for the transfer has not been set; names the setting's key.
 */
public class MissingConfigurationException extends ConfigurationException {

    private static final long serialVersionUID = 0L;

    private String key;

    public MissingConfigurationException(String reason, String key) {
        super(reason);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
