package com.talveno.interactivetransfer.engine.exceptions;

/**
 * A setting has a value the engine cannot use.
 */
public class InvalidConfigurationValueException extends ConfigurationException {

    private static final long serialVersionUID = 0L;

    public InvalidConfigurationValueException(String reason, String key, String[] allowedValues) {
        super(reason);
    }
}
