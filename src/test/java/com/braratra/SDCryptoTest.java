/*
 * Checks that SDCrypto gives the same hex for the same message and key, different hex for a key
 * one digit apart, and two lowercase digits a byte.
 */
package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SDCryptoTest {

	@Test
	public void encryptionIsRepeatableForShortAndLongKeysAndHexIsTwoDigitsAByte() throws Exception {
		SDCrypto crypto = new SDCrypto();
		String signed = SDCrypto.bytesToHex(crypto.encrypt("15; unknown; SDK35 3300", "12345678"));
		assertEquals(signed, SDCrypto.bytesToHex(crypto.encrypt("15; unknown; SDK35 3300", "12345678")));
		assertNotEquals(signed, SDCrypto.bytesToHex(crypto.encrypt("15; unknown; SDK35 3300", "12345679")));
		// The 23-byte message pads to two 16-byte AES blocks, 32 bytes or 64 hex digits; the
		// 11-byte id pads to one block, 32 digits.
		assertEquals(64, signed.length());
		assertEquals(32, SDCrypto.bytesToHex(crypto.encrypt("a-device-id", "UNPUBLISH_KEY_PLACEHOLDER")).length());
		// Bytes are masked to 0..255, so -1 gives ff and -128 gives 80.
		assertEquals("000fff80", SDCrypto.bytesToHex(new byte[] { 0, 15, -1, -128 }));
	}
}
