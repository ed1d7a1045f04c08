/*
 * Checks that AESCryptoServiceImpl is symmetric across two separate instances that share only a
 * pass phrase, with or without a generated salt, for both Strings and ByteBuffers. Each instance
 * is set up for one direction with initEncryption or initDecryption before it is used. The last
 * case fixes how computeSecretKeySpec turns a pass phrase into a 16-byte key and how an empty
 * phrase is rejected.
 */
package com.talveno.mobilize.cryptoapi.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;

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

        // A fresh instance shows that decryption needs nothing from the encrypting instance except
        // the pass phrase and the salt.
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
        // The output buffer has the same size as the input, 17 bytes, and encryptBuffer is
        // expected to report that same length, so no padding bytes are produced.
        ByteBuffer cipherText = ByteBuffer.allocate(plain.length);
        assertEquals(plain.length, enc.encryptBuffer(ByteBuffer.wrap(plain), cipherText));

        CryptoService dec = new AESCryptoServiceImpl();
        dec.initDecryption("pass phrase");
        ByteBuffer out = ByteBuffer.allocate(plain.length);
        // cipherText.array() returns the whole backing array whatever the buffer's position is
        // after encryption.
        dec.decryptBuffer(ByteBuffer.wrap(cipherText.array()), out);
        assertArrayEquals(plain, out.array());
    }

    @Test
    void passPhraseKeys() throws Exception
    {
        CryptoService svc = new AESCryptoServiceImpl();
        // An empty phrase fails differently on the two paths: computeSecretKeySpec throws
        // InvalidKeyException, while initEncryption throws InvalidKeySpecException.
        assertThrows(InvalidKeyException.class, () -> svc.computeSecretKeySpec(""));
        assertThrows(InvalidKeySpecException.class, () -> svc.initEncryption(""));
        // Worked example: the 6-character "secret" yields the 16 bytes "ecret" + "secret" +
        // "secre", that is 5 + 6 + 5.
        assertEquals("ecretsecretsecre", new String(svc.computeSecretKeySpec("secret").getEncoded(), StandardCharsets.US_ASCII));
        // ISO-8859-1 encodes ä as one byte, so the 8-character phrase gives exactly 16 expected
        // key bytes.
        assertArrayEquals("tp\u00e4sswortp\u00e4sswor".getBytes(StandardCharsets.ISO_8859_1), svc.computeSecretKeySpec("p\u00e4sswort").getEncoded());
    }
}
