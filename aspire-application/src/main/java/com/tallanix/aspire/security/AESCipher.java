/*
 * Wraps two AES ciphers built from one raw key, one set up for encryption and one for decryption,
 * and reuses them for every call. The String methods convert text to and from UTF-8 and then
 * delegate to the byte-array methods. Only the byte-array methods touch the shared ciphers, and
 * they are synchronized on the instance. Every failure, including a bad key in the constructor, is
 * rethrown as an AspireException.
 */
package com.tallanix.aspire.security;

import com.tallanix.aspire.services.AspireException;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher
{
	/**
	 * Both ciphers are created once in the constructor and shared by all calls, which is why the
	 * methods that use them are synchronized.
	 */
	Cipher encryptionCipher = null;
	Cipher decryptionCipher = null;
	Boolean encrypting = true;
	boolean supported = true;

	public AESCipher(byte[] key) throws AspireException
	{
		try
		{
			// AES accepts only 16, 24 or 32 key bytes; any other length makes init throw, and the
			// catch below reports that as the algorithm being unsupported.
			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			encryptionCipher = Cipher.getInstance("AES");
			encryptionCipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			decryptionCipher = Cipher.getInstance("AES");
			decryptionCipher.init(Cipher.DECRYPT_MODE, skeySpec);
			skeySpec = null;
		}
		catch (Exception e)
		{
			supported = false;
			throw new AspireException("com.tallanix.aspire.application.security.AESEncrypter-no-supported", e,
					"AES encryption algorithm is not supported on the system.");
		}
	}

	/**
	 * @param text
	 * @return
	 * @throws AspireException
	 */
	public byte[] encrypt(String text) throws AspireException
	{
		try
		{
			// The text is turned into UTF-8 bytes first, so the synchronized byte overload does
			// the actual cipher call.
			return encrypt(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e)
		{
			throw new AspireException("com.tallanix.aspire.application.security.Encryption-failed", e,
					"Failed to encrypt text because UTF-8 encoding is not supported.");
		}

	}

	/**
	 * @param source
	 * @return
	 * @throws AspireException
	 */
	public synchronized byte[] encrypt(byte[] source) throws AspireException
	{
		try
		{
			// doFinal resets the cipher after each call, so the same object can encrypt the next
			// input.
			return encryptionCipher.doFinal(source);
		} catch (Exception e)
		{
			throw new AspireException("com.tallanix.aspire.application.security.Encryption-failed", e,
					"Failed to encrypt source because of %s.", e.getMessage());
		}
	}

	/**
	 * @param encryptedSource
	 * @return
	 * @throws AspireException
	 */
	public byte[] decrypt(byte[] encryptedSource) throws AspireException
	{
		// Decrypts the whole array; a null array throws NullPointerException here, before any try
		// block.
		return decrypt(encryptedSource, 0, encryptedSource.length);
	}

	public synchronized byte[] decrypt(byte[] encryptedSource, int offset,
			int len) throws AspireException
	{
		try
		{
			// offset and len let a caller decrypt only the bytes it filled in a larger buffer, as
			// getMasterPassword does with its read buffer.
			return decryptionCipher.doFinal(encryptedSource, offset, len);
		} catch (Exception e)
		{
			throw new AspireException("com.tallanix.aspire.application.security.Decryption-failed", e,
					"Failed to decrypt source because of %s.", e.getMessage());
		}
	}

	/**
	 * @param encryptedSource
	 * @return
	 * @throws AspireException
	 */
	public String decryptAsString(byte[] encryptedSource) throws AspireException
	{
		try
		{
			// Reverses encrypt(String): the decrypted bytes are decoded as UTF-8.
			return new String(decrypt(encryptedSource), "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			throw new AspireException("com.tallanix.aspire.application.security.Encryption-failed", e,
					"Failed to encrypt text because UTF-8 encoding is not supported.");
		}

	}


}
