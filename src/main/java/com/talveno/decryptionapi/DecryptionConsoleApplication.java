/*
 * Command-line entry point that decrypts a file in place with a pass phrase, printing percent done
 * and throughput on a single line that each update overwrites.
 */
package com.talveno.decryptionapi;

public class DecryptionConsoleApplication
{
    public static void main(String[] args)
    {
        // Exactly two arguments are required; anything else prints the usage text and exits with
        // status 1.
        if (args.length != 2)
        {
            System.err.println("Usage: DecryptionApplication filename passphrase");
            System.err.println("");
            System.err.println("where: filename is the name of the file to decrypt, and");
            System.err.println("       passphrase is the pass phrase to use.");
            System.exit(1);
        }
        try
        {
            final long startTime = System.currentTimeMillis();
            PassPhrase.decrypt(args[0], args[1], new ProgressUpdate()
            {
                public void cryptProgress(long bytesConverted, long totalToConvert, int percentCompleted)
                {
                    // Bytes per second since start; Math.max avoids dividing by zero in the first
                    // millisecond. For example, 5,000,000 bytes after 2,000 ms gives 2,500,000.
                    long rate = bytesConverted * 1000 / Math.max(1, System.currentTimeMillis() - startTime);
                    // The carriage return goes back to the start of the line so that each update
                    // overwrites the previous one.
                    System.out.print(percentCompleted + "% complete   " + rate + "  \r");
                }
            });
            System.out.println("100% complete");
        }
        catch (Throwable t)
        {
            // Catching Throwable also covers errors, and any of them ends the process with status
            // -1.
            System.err.println("Could not decrypt file: " + t.getLocalizedMessage());
            System.exit(-1);
        }
    }
}
