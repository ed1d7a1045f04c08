/*
 * Callbacks through which a transfer reports its events: connection state changes, per-file events
 * that carry the FileTransfer concerned, byte amounts and positions within a file, status updates,
 * exceptions, and an end result given as a CompletionStatus.
 */
package com.talveno.interactivetransfer.engine;

/**
 * Receives the events of a transfer.
 */
public interface TransferListener {

    public enum ConnectionStatus {
        DISCONNECTED,
        CONNECTING,
        AWAITING_DATA_STREAMS,
        CONNECTED
    }

    /**
     * WARNING is the result of a run that met only TransferWarnings, as TransferWarning's own
     * comment states.
     */
    public enum CompletionStatus {
        INCOMPLETE,
        SUCCESSFUL,
        WARNING,
        FAILURE,
        CANCELLED
    }

    public void connectionStatusChange(ConnectionStatus status);

    public void exception(Exception e);

    public void fileHeader(FileTransfer ft);

    public void filePosition(FileTransfer ft, long position);

    public void fileProgress(FileTransfer ft, long amount);

    public void postFile(FileTransfer ft);

    public void postTransfer(CompletionStatus status);

    public void preFile(FileTransfer ft);

    public void preTransfer();

    public void skipFile(FileTransfer ft);

    public void statusUpdate(StatusEvent status);
}
