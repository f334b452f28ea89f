/*
 * Checks that EncryptionUtils turns a password into an access code that differs from it, decodes
 * back to it, and can't be decoded once its bytes change.
 */
package com.ibm.ilmt.common.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class EncryptionUtilsTest {

	@Test
	void accessCodeRoundTripsAndRejectsTampering() {
		String password = "Keystore pässword #1";
		String encoded = EncryptionUtils.encodeAccessCode(password);

		assertNotEquals(password, encoded);
		// Two encodings of one password must differ.
		assertNotEquals(encoded, EncryptionUtils.encodeAccessCode(password));
		assertEquals(password, EncryptionUtils.decodeAccessCode(encoded));

		byte[] tampered = Base64.getDecoder().decode(encoded);
		// Flipping the lowest bit of the last byte must make decoding throw
		// IllegalArgumentException.
		tampered[tampered.length - 1] ^= 1;
		assertThrows(IllegalArgumentException.class,
				() -> EncryptionUtils.decodeAccessCode(Base64.getEncoder().encodeToString(tampered)));
	}
}
