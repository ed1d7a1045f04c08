package com.talveno.interactivetransfer.engine.exceptions;

/**
 * A setting has a value the engine cannot use; names the setting's key and, where known, the
 * values allowed.
 */
public class InvalidConfigurationValueException extends ConfigurationException {

    private static final long serialVersionUID = 0L;

    private String key;
    private String[] allowedValues;

    public InvalidConfigurationValueException(String reason, String key, String[] allowedValues) {
        super(reason);
        this.key = key;
        this.allowedValues = allowedValues;
    }

    public String getKey() {
        return key;
    }

    public String[] getAllowedValues() {
        return allowedValues;
    }
}
