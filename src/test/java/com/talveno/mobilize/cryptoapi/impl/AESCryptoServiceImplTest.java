package com.talveno.mobilize.cryptoapi.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.talveno.mobilize.cryptoapi.CryptoService;

class AESCryptoServiceImplTest
{
    @Test
    void stringsRoundTripWithSalt() throws Exception
    {
        CryptoService enc = new AESCryptoServiceImpl();
        String salt = enc.generateSalt();
        enc.initEncryption("pass phrase", salt);
        String secret = enc.encrypt("some text");
        assertNotEquals("some text", secret);

        CryptoService dec = new AESCryptoServiceImpl();
        dec.initDecryption("pass phrase", salt);
        assertEquals("some text", dec.decrypt(secret));
    }

    @Test
    void buffersRoundTripWithoutSalt() throws Exception
    {
        byte[] plain = "a buffer of bytes".getBytes(StandardCharsets.US_ASCII);
        CryptoService enc = new AESCryptoServiceImpl();
        enc.initEncryption("pass phrase");
        ByteBuffer cipherText = ByteBuffer.allocate(plain.length);
        assertEquals(plain.length, enc.encryptBuffer(ByteBuffer.wrap(plain), cipherText));

        CryptoService dec = new AESCryptoServiceImpl();
        dec.initDecryption("pass phrase");
        ByteBuffer out = ByteBuffer.allocate(plain.length);
        dec.decryptBuffer(ByteBuffer.wrap(cipherText.array()), out);
        assertArrayEquals(plain, out.array());
    }
}
