package com.talveno.decryptionapi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Tool that will encrypt and decrypt files using the passphrase method
 */
public class PassPhrase
{
    /**
     * Will take the input filename that has been passed in and using the supplied pass phrase
     * will encrypt the input file, with the encrypted output file having a .enc suffix added to it.
     *
     * @param filename   The name of the file to encrypt
     * @param passPhrase The password to use for the encryption
     * @throws Exception If the file cannot be opened, or the encryption fails, an exception is thrown
     */
    public static void encrypt(String filename, String passPhrase) throws Exception
    {
        encrypt(filename, filename + ".enc", passPhrase, null);
    }

    /**
     * Will take the input filename that has been passed in and using the supplied pass phrase encrypt the input file.
     * The output from the encryption will overwrite the input file once the encryption is complete.
     *
     * @param filename   The name of the file to encrypt
     * @param passPhrase The password to use for the encryption
     * @param callback   Object to allow for updates on the progress of the encryption
     * @throws Exception If the file cannot be opened, or the encryption fails, an exception is thrown
     */
    public static void encrypt(String filename, String passPhrase, ProgressUpdate callback) throws Exception
    {
        encrypt(filename, filename + ".enc", passPhrase, callback);
        File orig = new File(filename);
        File dest = new File(filename + ".enc");
        if (!orig.delete() || !dest.renameTo(orig))
        {
            throw new IOException("Cannot replace " + orig + " with " + dest);
        }
    }

    /**
     * Will take the input filename that has been passed in and using the supplied pass phrase encrypt the data and
     * output it to the supplied encrypted filename.
     *
     * @param filename          The name of the file to encrypt
     * @param encryptedFilename The name of the file to output the encrypted data
     * @param passPhrase        The password to use for the encryption
     * @param callback          Object to allow for updates on the progress of the encryption
     * @throws Exception If the file cannot be opened, or the encryption fails, an exception is thrown
     */
    public static void encrypt(String filename, String encryptedFilename, String passPhrase, ProgressUpdate callback) throws Exception
    {
        /*
         * Handy defines we need in converting the file
         */
        final String cipherAlgorithm = "AES/CTR/NoPadding";
        final String keySpecification = "AES";
        final byte[] ivBytes = "1234567812345678".getBytes();

        // Create the required pass phrase
        if (passPhrase.isEmpty())
        {
            throw new InvalidKeyException("Empty pass phrase");
        }
        for (int i = 0; i < 10; i++)
        {
            passPhrase += passPhrase;
        }
        final int start = 7;
        String newPassPhrase = passPhrase.substring(start, start + 16);
        byte[] keyBytes = newPassPhrase.getBytes();
        if (keyBytes.length != 16)
        {
            // Not 16 bytes in the default charset (e.g. UTF-8): one byte a character, as a single-byte charset gives
            keyBytes = newPassPhrase.getBytes(StandardCharsets.ISO_8859_1);
        }
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, keySpecification);

        // We now create the cipher to use, with the right InitVector
        Cipher cipher = Cipher.getInstance(cipherAlgorithm);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));

        File inputFile = new File(filename);
        File outputFile = new File(encryptedFilename);
        if (!inputFile.canWrite())
        {
            throw new IOException("Cannot write to file:" + inputFile);
        }
        try (InputStream input = new BufferedInputStream(new FileInputStream(inputFile));
             OutputStream output = new FileOutputStream(outputFile))
        {
            long totalSize = inputFile.length();
            long currentSize = 0;

            // Create the encrypted stream with the encrypting cipher
            OutputStream encryptedStream = new CipherOutputStream(output, cipher);
            byte[] buffer = new byte[64 * 1024];
            int length = 0;
            while ((length = input.read(buffer)) >= 0)
            {
                encryptedStream.write(buffer, 0, length);
                if (callback != null)
                {
                    currentSize += length;
                    long percent = (currentSize * 100) / totalSize;
                    callback.cryptProgress(currentSize, totalSize, (int) percent);
                }
            }
            encryptedStream.close();
        }
    }

    /**
     * Decrypt a file that was encrypted using the encrypt method of this tool.
     *
     * @param filename   The name of the file that was encrypted
     * @param passPhrase The pass phrase to use to decrypt the file
     * @throws Exception An exception is thrown if anything is wrong
     */
    public static void decrypt(String filename, String passPhrase) throws Exception
    {
        decrypt(filename, passPhrase, null);
    }

    /**
     * Decrypt a file that was encrypted using the encrypt method of this tool.
     * The decrypted data will overwrite the encrypted file.
     *
     * @param filename   The name of the file that was encrypted
     * @param passPhrase The pass phrase to use to decrypt the file
     * @param callback   Object to allow for updates on the progress of the decryption
     * @throws Exception An exception is thrown if anything is wrong
     */
    public static void decrypt(String filename, String passPhrase, ProgressUpdate callback) throws Exception
    {
        decrypt(filename, filename + ".dec", passPhrase, callback);
        File orig = new File(filename);
        File dest = new File(filename + ".dec");
        if (!orig.delete() || !dest.renameTo(orig))
        {
            throw new IOException("Cannot replace " + orig + " with " + dest);
        }
    }

    /**
     * Decrypt a file that was encrypted using the encrypt method of this tool.
     * The decrypted data will be written to newFilename.
     *
     * @param filename    The name of the file that was encrypted
     * @param newFilename The name of the file to write the decrypted file to
     * @param passPhrase  The pass phrase to use to decrypt the file
     * @param callback    Object to allow for updates on the progress of the decryption
     * @throws Exception An exception is thrown if anything is wrong
     */
    public static void decrypt(String filename, String newFilename, String passPhrase, ProgressUpdate callback) throws Exception
    {
        /*
         * Handy defines we need in converting the file
         */
        final String cipherAlgorithm = "AES/CTR/NoPadding";
        final String keySpecification = "AES";
        final byte[] ivBytes = "1234567812345678".getBytes();

        // Create the required pass phrase
        if (passPhrase.isEmpty())
        {
            throw new InvalidKeyException("Empty pass phrase");
        }
        for (int i = 0; i < 10; i++)
        {
            passPhrase += passPhrase;
        }
        final int start = 7;
        String newPassPhrase = passPhrase.substring(start, start + 16);
        byte[] keyBytes = newPassPhrase.getBytes();
        if (keyBytes.length != 16)
        {
            // Not 16 bytes in the default charset (e.g. UTF-8): one byte a character, as a single-byte charset gives
            keyBytes = newPassPhrase.getBytes(StandardCharsets.ISO_8859_1);
        }
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, keySpecification);

        // We now create the cipher to use, with the right InitVector
        Cipher cipher = Cipher.getInstance(cipherAlgorithm);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));

        File inputFile = new File(filename);
        File outputFile = new File(newFilename);

        try (FileChannel input = new FileInputStream(inputFile).getChannel();
             FileChannel output = new FileOutputStream(outputFile).getChannel())
        {
            if (!inputFile.canWrite())
            {
                throw new IOException("Cannot write to file:" + inputFile);
            }

            final LinkedBlockingQueue<ByteBuffer> freeQueue = new LinkedBlockingQueue<ByteBuffer>();
            final LinkedBlockingQueue<ByteBuffer> processingQueue = new LinkedBlockingQueue<ByteBuffer>();
            final LinkedBlockingQueue<ByteBuffer> decryptedQueue = new LinkedBlockingQueue<ByteBuffer>();
            final LinkedBlockingQueue<Exception> exceptionQueue = new LinkedBlockingQueue<Exception>();
            final int bufferSize = 1024 * 1024;

            Thread reader = new Thread("Decryption Read-ahead")
            {
                @Override
                public void run()
                {
                    boolean running = true;
                    boolean oom = false;
                    int count = 0;
                    try
                    {
                        while (running && !isInterrupted())
                        {
                            ByteBuffer buffer = freeQueue.poll(10L, TimeUnit.MILLISECONDS);
                            if (buffer == null)
                            {
                                long memory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
                                if (!oom && (count == 0 || (count < 100 && memory > 32 * 1024 * 1024)))
                                {
                                    try
                                    {
                                        buffer = ByteBuffer.allocateDirect(bufferSize);
                                        count++;
                                    }
                                    catch (OutOfMemoryError e)
                                    {
                                        oom = true;
                                        buffer = freeQueue.take();
                                    }
                                }
                                else
                                {
                                    buffer = freeQueue.take();
                                }
                            }
                            int length = input.read(buffer);
                            buffer.flip();
                            processingQueue.offer(buffer);
                            if (length < 0)
                                running = false;
                        }
                    }
                    catch (Throwable e)
                    {
                        if (e instanceof InterruptedException)
                            return;
                        if (e instanceof Exception)
                            exceptionQueue.offer((Exception) e);
                        exceptionQueue.offer(new Exception(e));
                    }
                }
            };
            reader.start();

            Thread decryptor = new Thread("Decryptor")
            {
                @Override
                public void run()
                {
                    boolean running = true;
                    ByteBuffer transfer = ByteBuffer.allocateDirect(bufferSize);
                    try
                    {
                        while (running && !isInterrupted())
                        {
                            ByteBuffer buffer = processingQueue.take();
                            if (buffer.remaining() == 0)
                            {
                                decryptedQueue.offer(buffer);
                                running = false;
                                break;
                            }
                            cipher.update(buffer, transfer);
                            transfer.flip();
                            decryptedQueue.offer(transfer);
                            buffer.clear();
                            transfer = buffer;
                        }
                    }
                    catch (Throwable e)
                    {
                        if (e instanceof InterruptedException)
                            return;
                        if (e instanceof Exception)
                            exceptionQueue.offer((Exception) e);
                        exceptionQueue.offer(new Exception(e));
                    }
                    transfer = null;
                }
            };
            decryptor.start();

            long currentSize = 0;
            long totalSize = inputFile.length();
            ByteBuffer buffer;
            long lastTime = System.currentTimeMillis();
            boolean running = true;

            while (running)
            {
                buffer = decryptedQueue.poll(1L, TimeUnit.SECONDS);
                if (buffer == null)
                {
                    if (exceptionQueue.size() > 0)
                        break;
                    continue;
                }
                if (buffer.remaining() == 0)
                    break;
                currentSize += buffer.remaining();
                output.write(buffer);
                buffer.clear();
                freeQueue.offer(buffer);

                if (callback != null && (System.currentTimeMillis() - lastTime) > 500)
                {
                    lastTime = System.currentTimeMillis();
                    long percent = (currentSize * 100) / totalSize;
                    callback.cryptProgress(currentSize, totalSize, (int) percent);
                }
            }
            byte[] terminator = cipher.doFinal();
            output.write(ByteBuffer.wrap(terminator));
            if (callback != null)
                callback.cryptProgress(totalSize, totalSize, 100);
            output.close();

            if (exceptionQueue.size() > 0)
            {
                throw exceptionQueue.take();
            }
        }
    }
}
