/*
 * Renders byte arrays as lowercase hexadecimal text, either as one unbroken string or as a
 * bracketed list of two-digit values. Both methods mask each byte to 0–255, then look up its high
 * and low four bits in the shared 16-entry character table.
 */
package com.talveno.mobilize.ddsclient.util;

import java.io.UnsupportedEncodingException;

public class StringConversion
{
    /** Byte array that representing characters 0-9 and a-f. */
    static final byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1',
            (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6',
            (byte) '7', (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f' };

    public static String getHexString(byte[] byteArray)
    {
        byte[] hex = new byte[2 * byteArray.length];
        int index = 0;

        for (byte b : byteArray)
        {
            // Masking is needed because bytes are signed. For example, (byte)0xAB is -85 and
            // becomes 171, so v >>> 4 is 10 ('a') and v & 0xF is 11 ('b').
            int v = b & 0xFF;
            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0xF];
        }
        String sReturn;
        try
        {
            sReturn = new String(hex, "ASCII");
        }
        catch (UnsupportedEncodingException exception)
        {
            // Falls back to the platform default charset.
            sReturn = new String(hex);
        }
        return sReturn;
    }

    public static String getHexStringArray(byte[] byteArray)
    {
        StringBuffer sBuffer = new StringBuffer();
        try
        {
            sBuffer.append("[");
            int nIndex = 0;
            byte[] bytes = new byte[2];
            for (byte b : byteArray)
            {
                int v = b & 0xFF;
                if( nIndex > 0 )
                {
                    // The separator goes before every value except the first, so {0x01, 0xFF}
                    // yields "[01 ,ff]" and an empty array yields "[]".
                    sBuffer.append(" ,");
                }
                bytes[0]= HEX_CHAR_TABLE[v >>> 4];
                bytes[1]= HEX_CHAR_TABLE[v & 0xF];
                sBuffer.append( new String(bytes, "ASCII") );
                nIndex++;
            }
            sBuffer.append("]");
        }
        catch (UnsupportedEncodingException exception)
        {
            sBuffer.append("UnSupport Format");
        }
        return sBuffer.toString();
    }
}
