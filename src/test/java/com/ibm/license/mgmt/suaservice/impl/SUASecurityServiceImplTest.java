/*
 * Checks the two password encryption services. The database form is deterministic and
 * authenticated, and the stored form has a prefix and is randomised. Before any test, `user.dir`
 * is pointed at a JUnit temporary directory so the key store is created there, and it is restored
 * afterwards.
 */
package com.ibm.license.mgmt.suaservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.license.mgmt.r2.encryption.service.SecurityServiceForR2;
import com.ibm.license.mgmt.r2.encryption.service.impl.SecurityServiceForR2Impl;
import com.ibm.license.mgmt.suaservice.SUASecurityService;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SUASecurityServiceImplTest {

	@TempDir
	static Path serverHome;

	private static String userDir;

	@BeforeAll
	static void useTemporaryServerHome() {
		userDir = System.getProperty("user.dir");
		// Set in `@BeforeAll`, before either test asks for a service instance, so the key file
		// goes under the temporary directory.
		System.setProperty("user.dir", serverHome.toString());
	}

	@AfterAll
	static void restoreWorkingDirectory() {
		System.setProperty("user.dir", userDir);
	}

	@Test
	void databaseSecretsAreDeterministicAndAuthenticated() throws Exception {
		SUASecurityService security = SUASecurityServiceImpl.getInstance();
		String encrypted = security.encryptDatabasePassword("bigfix pässword");

		// Same input gives the same output; changing one character changes it.
		assertEquals(encrypted, security.encryptDatabasePassword("bigfix pässword"));
		assertNotEquals(encrypted, security.encryptDatabasePassword("bigfix password"));
		assertEquals("bigfix pässword", security.decryptDatabasePassword(encrypted));
		// The key store path is resolved against the redirected `user.dir`.
		assertTrue(Files.isRegularFile(serverHome.resolve("resources/security/keys.p12")));

		byte[] tampered = Base64.getDecoder().decode(encrypted);
		// Flips the lowest bit of the last byte; decryption must then throw `SlmException` and not
		// return altered text.
		tampered[tampered.length - 1] ^= 1;
		assertThrows(SlmException.class, () -> security.decryptDatabasePassword(Base64.getEncoder().encodeToString(tampered)));
	}

	@Test
	void storedPasswordsCarryThePrefixAndPlainValuesPassThrough() throws Exception {
		SecurityServiceForR2 security = SecurityServiceForR2Impl.getInstance();
		String encrypted = security.encryptPassword("vCenter secret");

		assertTrue(encrypted.startsWith("{encrypted}"));
		// Two encryptions of one value differ, unlike the database form.
		assertNotEquals(encrypted, security.encryptPassword("vCenter secret"));
		assertEquals("vCenter secret", security.decryptPassword(encrypted));
		// A value without the prefix is returned as it is.
		assertEquals("N/A", security.decryptPassword("N/A"));
		// Replaces the last four Base64 characters, which corrupts the ciphertext, so decryption
		// must fail.
		assertThrows(SlmException.class, () -> security.decryptPassword(encrypted.substring(0, encrypted.length() - 4) + "AAAA"));
	}
}
