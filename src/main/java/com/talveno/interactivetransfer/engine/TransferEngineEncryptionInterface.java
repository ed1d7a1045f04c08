package com.talveno.interactivetransfer.engine;

/**
 * A transfer engine that can encrypt the files it sends with a pass phrase.
 */
public interface TransferEngineEncryptionInterface extends TransferEngineInterface {

    public boolean isFileEncryptionEnabled();

    public void setFileEncryptionEnabled(boolean isFileEncryptionEnabled);

    public boolean isFileIncludedForEncryption(String path);

    public String[] getFilesToExcludeFromEncryption();

    public void setFilesToExcludeFromEncryption(String[] filesToExcludeFromEncryption);

    public void setFileEncryptionPassword(String fileEncryptionPassword);
}
