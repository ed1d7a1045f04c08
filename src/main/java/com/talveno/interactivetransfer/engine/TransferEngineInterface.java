package com.talveno.interactivetransfer.engine;

import java.io.File;

/**
 * What a caller of the transfer engine uses to configure, run and watch a transfer.
 */
public interface TransferEngineInterface {

    public void loadSettings(File file) throws Exception;

    public void addTransferListener(TransferListener l);

    public void startTransfer() throws Exception;

    public boolean isCompleted();

    public TransferListener.ConnectionStatus getConnectionStatus();

    public TransferListener.CompletionStatus getCompletionStatus();

    public TransferListener.CompletionStatus waitForTransfer();

    public long getBytesTransferred();

    public long getBytesSkipped();

    public long getFilesTransferred();

    public long getFilesSkipped();

    public long getTotalFilesToTransfer();

    public long getDirectoriesTransferred();

    public long getDirectoriesSkipped();

    public long getTransferRate();

    public long getBandwidthThrottle();

    public long getTargetRate();

    public long getMinimumRate();

    public long getElapsedTime();
}
