package com.talveno.interactivetransfer.engine;

/**
 * The transports tried for an agent list: TCP (mxtcp), UDP (mxwan), or UDP first and TCP as the
 * fallback.
 */
public enum Transport {
    NONE,
    TCP,
    UDP,
    UDP_THEN_TCP
}
