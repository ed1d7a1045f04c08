package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.MaximumRetriesExceededException;

import java.io.File;

/**
 * One file of a transfer: its name as given (local path when sending, remote path when
 * receiving), the name it gets at the other end (path-handled name), its size, time and state.
 */
public class FileTransfer {

    /**
     * How a listed entry's path becomes the name at the other end: FULL keeps the whole path as
     * given (without a leading '/'), PATH keeps only the listed entry's own name and the path
     * below it.
     */
    public enum DirectoryHandlingMode {
        FULL,
        PATH
    }

    public enum State {
        PENDING,
        SKIPPED_EXISTS,
        SKIPPED_DENIED,
        TRANSFERRED,
        ERROR
    }

    private TransferEngine engine;
    private int sequence;
    private String fileString;
    private long size;
    private long lastModifiedAt;
    private String pathHandledName;
    private boolean encrypted;
    private volatile State state;
    private int attempts;

    /**
     * @param engine the engine that runs the transfer
     * @param sequence the file's number in the transfer, from 1
     * @param fileString the file's name as given
     * @param streamId the data stream that carries the file, 0 for any
     * @param size the size in bytes
     * @param lastModifiedAt the modification time in ms
     * @param directory whether the entry is a directory
     * @param pathHandledName the name at the other end
     * @param encrypted whether the file is encrypted on the way
     */
    public FileTransfer(TransferEngine engine, int sequence, String fileString, int streamId, long size,
            long lastModifiedAt, boolean directory, String pathHandledName, boolean encrypted) {
        this.engine = engine;
        this.sequence = sequence;
        this.fileString = fileString;
        this.size = size;
        this.lastModifiedAt = lastModifiedAt;
        this.pathHandledName = pathHandledName;
        this.encrypted = encrypted;
        this.state = State.PENDING;
    }

    public File getFile() {
        return new File(fileString);
    }

    public String getFileString() {
        return fileString;
    }

    public int getSequence() {
        return sequence;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getLastModifiedAt() {
        return lastModifiedAt;
    }

    public void setLastModifiedAt(long lastModifiedAt) {
        this.lastModifiedAt = lastModifiedAt;
    }

    public String getPathHandledName() {
        return pathHandledName;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public State getState() {
        return state;
    }

    public void setError(Exception error) {
        state = State.ERROR;
    }

    public void skippedFileExists() {
        state = State.SKIPPED_EXISTS;
    }

    public void skippedDenied() {
        state = State.SKIPPED_DENIED;
    }

    public void setTransferred() {
        state = State.TRANSFERRED;
    }

    public boolean isFinished() {
        return state != State.PENDING;
    }

    /**
     * Counts a failed attempt at the file. Once the attempts exceed the engine's retries the file
     * is marked in error and the failure is thrown.
     * @throws Exception when no retry is left
     */
    public void failedAttempt(Exception e) throws Exception {
        attempts++;
        if (attempts > engine.getRetries()) {
            setError(e);
            throw new MaximumRetriesExceededException(attempts, e);
        }
    }

    @Override
    public String toString() {
        return "#" + sequence + " " + fileString + " -> " + pathHandledName + " (" + size + " bytes, " + state + ")";
    }
}
