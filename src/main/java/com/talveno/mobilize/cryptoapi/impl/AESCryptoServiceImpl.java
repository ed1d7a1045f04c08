/*
 * Provides password-based AES in CTR mode without padding. The init methods derive a 128-bit key
 * with PBKDF2-HMAC-SHA1 over 1000 iterations. The salt is either the one given or, if none is
 * given, the pass phrase's own UTF-8 bytes. They then build the single shared cipher in encrypt or
 * decrypt mode with a fixed counter start. Every buffer and string method runs doFinal on that
 * cipher, so an init call must come first, and each call starts again from the same counter.
 * computeSecretKeySpec is a separate path that turns the pass phrase text directly into a key and
 * is not used by the cipher setup.
 */
package com.talveno.mobilize.cryptoapi.impl;

import com.talveno.mobilize.cryptoapi.CryptoService;
import com.talveno.mobilize.ddsclient.connection.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptoServiceImpl implements CryptoService
{
	/**
	 * Stays null until one of the init methods runs, so encrypt, decrypt and the buffer methods
	 * fail before that.
	 */
	private Cipher cipher = null;

	@Override
	public void initEncryption(String passPhrase, String salt)  throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException 
	{
	    initializeSaltedCipher(Cipher.ENCRYPT_MODE, passPhrase, salt);
	}
	
	@Override
	public void initEncryption(String passPhrase) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException
	{
		// With no salt, generateSecretKey uses the pass phrase's UTF-8 bytes as the salt.
		initializeSaltedCipher(Cipher.ENCRYPT_MODE, passPhrase, null);
	}
	
	@Override
	public void initDecryption(String passPhrase, String salt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException
	{
		initializeSaltedCipher(Cipher.DECRYPT_MODE, passPhrase, salt);
	}
	
	@Override
	public void initDecryption(String passPhrase) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException
	{
		initializeSaltedCipher(Cipher.DECRYPT_MODE, passPhrase, null);
	}
	
	@Override 
	public SecretKeySpec computeSecretKeySpec(String passPhrase) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
	{
		 String keySpecification = "AES";
		
		 // Doubling an empty string keeps it empty, and the substring below would then throw.
		 if ( passPhrase.isEmpty() )
		 {
			 throw new InvalidKeyException("Empty pass phrase");
		 }
		 // Ten doublings repeat the phrase 1024 times, so any non-empty phrase has the 23
		 // characters the substring needs.
		 for ( int i = 0; i < 10; i++ )
	     {
	          passPhrase += passPhrase;
	     }
	     // Takes characters 7 through 22; for example "ab" becomes "abab…" and the window is
	     // "babababababababa".
	     int start = 7;
	     String newPassPhrase = passPhrase.substring(start, start + 16);
	     byte[] keyBytes = newPassPhrase.getBytes();
	     if ( keyBytes.length != 16 )
	     {
	          // Not 16 bytes in the default charset (e.g. UTF-8): one byte a character, as a single-byte charset gives
	          keyBytes = newPassPhrase.getBytes(StandardCharsets.ISO_8859_1);
	     }
	     return new SecretKeySpec(keyBytes, keySpecification);
	}
	
	protected void initializeSaltedCipher(int cipherMode, String passPhrase, String salt) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, UnsupportedEncodingException
	{
		String cipherAlgorithm = "AES/CTR/NoPadding";
		// The IV is the same 16 bytes for every cipher, so decryption matches only a stream
		// encrypted from the same starting counter.
		byte[] ivBytes = "1234567812345678".getBytes();
		
		SecretKey secret = generateSecretKey(passPhrase, salt);
		
		// Create and initialize the cipher...
	    cipher = Cipher.getInstance(cipherAlgorithm);
	    cipher.init(cipherMode, secret, new IvParameterSpec(ivBytes));
	}
	
	protected SecretKey generateSecretKey(String passPhrase, String salt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException
	{
		String keySpecification = "AES";
		int count = 1000;
		
		// The 128-bit output length gives a 16-byte key, which is the AES-128 size.
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		PBEKeySpec pbeKeySpec;

		if (salt != null) {
			// The salt string's default-charset bytes are used, so a salt from generateSalt
			// contributes its Base64 text, not the 8 raw bytes.
			SecretKeySpec secretKeySpec = new SecretKeySpec(salt.getBytes(), keySpecification);
			pbeKeySpec = new PBEKeySpec( passPhrase.toCharArray(), secretKeySpec.getEncoded(), count, 128 );
		} else {
			// Without this check an empty phrase would also give an empty salt.
			if (passPhrase.isEmpty()) {
				throw new InvalidKeySpecException("Empty pass phrase and no salt");
			}
			pbeKeySpec = new PBEKeySpec( passPhrase.toCharArray(), passPhrase.getBytes("UTF-8"), count, 128 );
		}
		
		SecretKey tmp = factory.generateSecret(pbeKeySpec);
		// The derived 16 bytes are wrapped again so the key carries the "AES" algorithm name that
		// the cipher is given.
		return new SecretKeySpec(tmp.getEncoded(), keySpecification);
	}
	
	@Override
	public int decryptBuffer(ByteBuffer inputBuffer, ByteBuffer outputByteBuffer) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		// Uses the whole buffer from index 0 to its limit, ignoring its position; both buffers
		// must have accessible backing arrays.
		return processBuffer(inputBuffer, 0, inputBuffer.limit(), outputByteBuffer);
	}
	
	@Override
	public int encryptBuffer(ByteBuffer inputBuffer, int inputOffset, int inputLength, ByteBuffer outputByteBuffer) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		return processBuffer(inputBuffer, inputOffset, inputLength, outputByteBuffer);
	}
	
	@Override
	public int encryptBuffer(ByteBuffer inputBuffer, ByteBuffer outputByteBuffer) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		return processBuffer(inputBuffer, 0, inputBuffer.limit(), outputByteBuffer);
	}
	
	@Override
	public int decryptBuffer(ByteBuffer inputBuffer, int inputOffset, int inputLength, ByteBuffer outputByteBuffer) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		return processBuffer(inputBuffer, inputOffset, inputLength, outputByteBuffer);
	}
	
	/**
	 * Returns 0 because every processBuffer call already ran doFinal, and CTR without padding
	 * leaves nothing held back.
	 */
	@Override
	public int finalizeBuffer(ByteBuffer outputBuffer) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		return 0;
	}
	
	private int processBuffer(ByteBuffer inputBuffer, int inputOffset, int inputLength, ByteBuffer outputByteBuffer) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		byte[] inByte = inputBuffer.array();
		byte[] outByte = outputByteBuffer.array();
		// Writes from index 0 of the output array; CTR output has the same length as the input, so
		// 100 bytes in give 100 bytes out, and an output array that is too small raises
		// ShortBufferException.
		int byteWritten = cipher.doFinal(inByte, inputOffset, inputLength, outByte);
		if ( byteWritten > 0 )
		{
			// Position the output buffer appropriately...
	        outputByteBuffer.position(byteWritten);
		}
		return byteWritten;	
	}
	
	@Override
	public String generateSalt() throws NoSuchAlgorithmException
	{
		byte[] salt = new byte[8];
		// The salt is 8 random bytes returned as Base64 text.
		SecureRandom saltGen = SecureRandom.getInstance("SHA1PRNG");
		saltGen.nextBytes(salt);
		return new String(Base64.encode(salt));
		
	}
	
	@Override
	public String encrypt(String textToEncrypt) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException
	{
		// CTR keeps the length, so "abc" becomes 3 encrypted bytes before Base64 encoding.
		byte[] encryptedValue = cipher.doFinal(textToEncrypt.getBytes("UTF-8"));
		return Base64.encode(encryptedValue);
		
	}
	
	@Override
	public String decrypt(String textToDecrypt) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException
	{
		// Gives back the original text only if initDecryption used the same pass phrase and salt
		// as the encryption.
		byte[] decryptedValue = cipher.doFinal(Base64.decode(textToDecrypt));
		return new String(decryptedValue, "UTF-8");
	}

}
