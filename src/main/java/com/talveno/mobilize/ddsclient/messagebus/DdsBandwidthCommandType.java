package com.talveno.mobilize.ddsclient.messagebus;

/**
 * Kinds of bandwidth command. A command map carries the ordinal as "commandtype"; an earlier kind
 * takes priority over a later one.
 */
public enum DdsBandwidthCommandType {
    MANUAL_OVERRIDE,
    MANUAL_JOB
}
