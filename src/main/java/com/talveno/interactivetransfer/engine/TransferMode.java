package com.talveno.interactivetransfer.engine;

/**
 * The direction of a transfer: SEND uploads local files to the agent, RECEIVE downloads them.
 */
public enum TransferMode {
    NONE,
    SEND,
    RECEIVE
}
