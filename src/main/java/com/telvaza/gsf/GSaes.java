/*
 * Encrypts and decrypts byte arrays with AES in CBC mode without padding, using a key and IV from
 * the caller. Both public methods build a new cipher through initCipher and return null instead of
 * throwing when anything fails.
 */
package com.telvaza.gsf;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * AES Encrypt/Decrypt
 */
public class GSaes {
	
	// private opetions
	
	private static Cipher initCipher(boolean encrypt, byte[] key, byte[] iv)
			throws InvalidAlgorithmParameterException, InvalidKeyException, 
			NoSuchAlgorithmException, NoSuchPaddingException
	{
		int cipherMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		
		// With NoPadding, the input to doFinal must be a whole number of 16-byte blocks and the IV
		// must be 16 bytes. The key must be 16, 24 or 32 bytes long.
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        cipher.init(cipherMode, keyspec, ivspec);
        
        return cipher;
	}

	// public static methods
	
	public static byte[] decrypt(byte[] decdata, byte[] key, byte[] iv)
	{
		byte[] rv = null;
		
		try {
			Cipher cipher = initCipher(false, key, iv);
			// Input whose length is not a multiple of 16 raises IllegalBlockSizeException, which
			// is caught below, so the caller gets null.
			rv = cipher.doFinal(decdata);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException
				| NoSuchAlgorithmException | NoSuchPaddingException
				| IllegalBlockSizeException | BadPaddingException e) {
			e.printStackTrace();
		}
        
        return rv;
    }
	
	public static byte[] encrypt(byte[] encdata, byte[] key, byte[] iv)
	{
		byte[] rv = null;
		
		try {
			Cipher cipher = initCipher(true, key, iv);
			// No padding is added, so the output is exactly as long as the input.
			rv = cipher.doFinal(encdata);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException 
				| InvalidKeyException | InvalidAlgorithmParameterException
				| IllegalBlockSizeException | BadPaddingException e) {
			e.printStackTrace();
		}
		
		return rv;
    }
}
