package com.talveno.interactivetransfer.engine.exceptions;

import java.util.Arrays;

/**
 * The URLs of one fallback position failed and the next position is tried.
 */
public class TransferFallbackWarning extends TransferWarning {

    private static final long serialVersionUID = 0L;

    private String[] fromUrls;
    private String[] toUrls;

    public TransferFallbackWarning(String reason, String[] fromUrls, String[] toUrls) {
        super(reason + ": " + Arrays.toString(fromUrls) + " -> " + Arrays.toString(toUrls));
        this.fromUrls = fromUrls;
        this.toUrls = toUrls;
    }

    public String[] getFromUrls() {
        return fromUrls;
    }

    public String[] getToUrls() {
        return toUrls;
    }
}
