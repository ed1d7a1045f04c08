package com.talveno.interactivetransfer.engine.exceptions;

/** A received file would replace a directory of the same name; never retried. */
public class DirectoryWithSameNameExistsException extends TransferException {

    private static final long serialVersionUID = 0L;

    public DirectoryWithSameNameExistsException(String name) {
        super("A directory with the same name exists: " + name);
    }
}
