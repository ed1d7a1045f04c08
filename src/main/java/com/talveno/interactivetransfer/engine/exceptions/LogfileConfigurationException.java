package com.talveno.interactivetransfer.engine.exceptions;

import java.io.IOException;

/**
 * The log file named by the logging setting cannot be created or written.
 */
public class LogfileConfigurationException extends ConfigurationException {

    private static final long serialVersionUID = 0L;

    public LogfileConfigurationException(String logfile, IOException cause) {
        super("Cannot use log file " + logfile + ": " + cause.getMessage());
        initCause(cause);
    }
}
