package com.talveno.interactivetransfer.engine.exceptions;

import java.util.HashMap;

/**
 * An error reported by the agent in one of its key=value messages; the message set holds all
 * the keys the agent sent.
 */
public class RemoteAgentException extends TransferException {

    private static final long serialVersionUID = 0L;

    private HashMap<String, String> messageSet;

    public RemoteAgentException(String reason, HashMap<String, String> messageSet) {
        super(reason);
        this.messageSet = messageSet;
    }

    public HashMap<String, String> getMessageSet() {
        return messageSet;
    }
}
