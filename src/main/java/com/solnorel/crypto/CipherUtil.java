package com.solnorel.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 256-bit AES for the backup keys. A key of any length is turned into an AES key by SHA-256.
 * {@link #encrypt} writes a random IV before the cipher text; {@link #wrapKey} uses the salt as IV,
 * so that a wrapped 32-byte key is exactly 48 bytes long, as the backup file header holds it.
 */
public class CipherUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 16;

	private static final SecureRandom random = new SecureRandom();

	/** Fills the array with secure random bytes (IVs, salts, keys). */
	public static void fillRandom(byte[] bytes) {
		random.nextBytes(bytes);
	}

	/** SHA-256 of the data (32 bytes). */
	public static byte[] digest(byte[] data) {
		return DigestUtil.sha256(data);
	}

	/** The data encrypted with the key: a random IV followed by the cipher text. */
	public static byte[] encrypt(byte[] key, byte[] data) {
		byte[] iv = new byte[IV_LENGTH];
		fillRandom(iv);
		byte[] sealed = crypt(Cipher.ENCRYPT_MODE, key, iv, data, 0);
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
		System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
		return result;
	}

	/** The data back from {@link #encrypt}; null if the key is wrong or the data damaged. */
	public static byte[] decrypt(byte[] key, byte[] encrypted) {
		if (encrypted == null || encrypted.length < IV_LENGTH) {
			return null;
		}
		return crypt(Cipher.DECRYPT_MODE, key, Arrays.copyOf(encrypted, IV_LENGTH), encrypted, IV_LENGTH);
	}

	/** A file key encrypted with the user's key, the salt serving as IV (32 bytes give 48). */
	public static byte[] wrapKey(byte[] userKey, byte[] salt, byte[] fileKey) {
		return crypt(Cipher.ENCRYPT_MODE, userKey, salt, fileKey, 0);
	}

	/** The file key back from {@link #wrapKey}; null if the user's key is wrong. */
	public static byte[] decryptKey(byte[] userKey, byte[] salt, byte[] wrapped) {
		return crypt(Cipher.DECRYPT_MODE, userKey, salt, wrapped, 0);
	}

	private static byte[] crypt(int mode, byte[] key, byte[] iv, byte[] data, int offset) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, new SecretKeySpec(digest(key), "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data, offset, data.length - offset);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
