package com.talveno.decryptionapi;

/**
 * Interface to report progress back on a request
 */
public interface ProgressUpdate
{
    /**
     * Update the callback of the progress.  It is called at regular intervals depending on the mechanism
     * the progress is being reported on.
     *
     * @param bytesConverted The number of bytes already converted.
     * @param totalToConvert Total number of bytes to convert.
     * @param percentCompleted The percent complete.
     */
    public void cryptProgress(long bytesConverted, long totalToConvert, int percentCompleted);
}
