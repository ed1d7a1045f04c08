package com.talveno.interactivetransfer.engine.resourcemanagement;

/**
 * No resource of the asked kind has been defined.
 */
public class ResourceNotDefinedException extends Exception {

    private static final long serialVersionUID = 0L;

    public ResourceNotDefinedException(String reason) {
        super(reason);
    }
}
