/*
 * Declares encryption and decryption of strings and ByteBuffers under a key made from a pass
 * phrase, with an optional salt. The init methods throw the key-spec, padding and
 * algorithm-parameter exceptions of cipher setup, so they must come before any encrypt or decrypt
 * call. The buffer methods throw the same checked exceptions as javax.crypto.Cipher's update and
 * doFinal. Since finalizeBuffer takes only an output buffer, it ends a run of buffer calls.
 */
package com.talveno.mobilize.cryptoapi;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Pass-phrase keyed encryption of strings and buffers.
 */
public interface CryptoService
{
	/**
	 * The salt is a String, the same form that generateSalt returns.
	 */
	void initEncryption(String passPhrase, String salt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException;

	void initEncryption(String passPhrase) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException;

	void initDecryption(String passPhrase, String salt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException;

	void initDecryption(String passPhrase) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, UnsupportedEncodingException;

	/**
	 * Unlike the init methods, this one does not declare InvalidKeySpecException or
	 * UnsupportedEncodingException.
	 */
	SecretKeySpec computeSecretKeySpec(String passPhrase) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException;

	int decryptBuffer(ByteBuffer inputBuffer, ByteBuffer outputByteBuffer) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	/**
	 * This overload limits the input to inputLength bytes of inputBuffer, starting at inputOffset.
	 */
	int decryptBuffer(ByteBuffer inputBuffer, int inputOffset, int inputLength, ByteBuffer outputByteBuffer) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	int encryptBuffer(ByteBuffer inputBuffer, ByteBuffer outputByteBuffer) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	int encryptBuffer(ByteBuffer inputBuffer, int inputOffset, int inputLength, ByteBuffer outputByteBuffer) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	/**
	 * It takes no input, only room for the remaining output, and can fail on padding or block
	 * size.
	 */
	int finalizeBuffer(ByteBuffer outputBuffer) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;

	String generateSalt() throws NoSuchAlgorithmException;

	/**
	 * Because it throws UnsupportedEncodingException, a named character encoding is used between
	 * the text and its bytes.
	 */
	String encrypt(String textToEncrypt) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException;

	String decrypt(String textToDecrypt) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException;
}
