package com.talveno.interactivetransfer.engine.exceptions;

import java.util.Arrays;

/**
 * The URLs of one fallback position failed and the next position is tried.
 */
public class TransferFallbackWarning extends TransferWarning {

    private static final long serialVersionUID = 0L;

    public TransferFallbackWarning(String reason, String[] fromUrls, String[] toUrls) {
        super(reason + ": " + Arrays.toString(fromUrls) + " -> " + Arrays.toString(toUrls));
    }
}
