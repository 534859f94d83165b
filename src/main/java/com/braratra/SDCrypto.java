package com.braratra;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a message with AES under a 128-bit key made from the MD5 digest of the key string, so
 * keys of any length work; the same message and key always give the same bytes.
 */
public class SDCrypto {

	public byte[] encrypt(String message, String key) throws Exception {
		// MD5 always gives 16 bytes, which is the AES-128 key size, so a key string of any length
		// works.
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		return cipher.doFinal(message.getBytes("UTF-8"));
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			// The mask stops negative bytes from sign-extending, so -1 gives ff rather than
			// ffffffff.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
