/*
 * Stores passwords encrypted with AES-GCM under one key, which getInstance reads from the server
 * keystore when it first builds the shared instance. encryptPassword and decryptPassword share
 * that key and one SecureRandom, and build a new Cipher on each call through cipher(). Any crypto
 * or format failure is logged and rethrown as SlmException.
 */
package com.ibm.license.mgmt.r2.encryption.service.impl;

import com.ibm.license.mgmt.encryption.ServerKeyStore;
import com.ibm.license.mgmt.encryption.exception.InitializationException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.r2.encryption.service.SecurityServiceForR2;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts stored passwords with AES-GCM under the server's key "passwordKey" (see
 * {@link ServerKeyStore}). An encrypted password is the prefix {encrypted} followed by Base64 of a
 * fresh 12 byte IV, the cipher text and its tag, so encrypting one password twice gives two values.
 */
public class SecurityServiceForR2Impl implements SecurityServiceForR2 {
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = SecurityServiceForR2Impl.class.getName();

	private static final String PASSWORD_KEY_ALIAS = "passwordKey";
	private static final String ENCRYPTION_PREFIX = "{encrypted}"; //$NON-NLS-1$
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final String ERROR_CODE = "CODDB3013E";

	/**
	 * Volatile, so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile SecurityServiceForR2Impl instance;

	private final SecretKey key;
	private final SecureRandom random = new SecureRandom();

	private SecurityServiceForR2Impl(SecretKey key) {
		this.key = key;
	}

	/**
	 * @return the service, its key read from (or first generated into) the server's keystore
	 * @throws InitializationException - when the key cannot be read
	 */
	public static SecurityServiceForR2 getInstance() throws InitializationException {
		// Reading the field once into a local keeps the common path to a single volatile read.
		SecurityServiceForR2Impl result = instance;
		if (result == null) {
			synchronized (SecurityServiceForR2Impl.class) {
				if (instance == null) {
					// The keystore is read only under the lock, so it is read once if it succeeds;
					// if it throws, instance stays null and the next call tries again.
					instance = new SecurityServiceForR2Impl(ServerKeyStore.getSecretKey(PASSWORD_KEY_ALIAS));
				}
				result = instance;
			}
		}
		return result;
	}

	@Override
	public String encryptPassword(String password) throws SlmException {
		if (password == null) {
			return null;
		}
		// A fresh random IV on every call is required, because GCM must never reuse an IV under
		// the same key.
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		try {
			// GCM appends a 16 byte tag: an 8 byte password gives 24 bytes, plus the 12 byte IV
			// makes 36, which is 48 Base64 characters, or 59 with the prefix.
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(password.getBytes(StandardCharsets.UTF_8));
			return ENCRYPTION_PREFIX
					+ Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			LT.error(CLASSNAME, "encryptPassword", e);
			throw new SlmException(ERROR_CODE, e);
		}
	}

	@Override
	public String decryptPassword(String password) throws SlmException {
		if (password == null || !password.startsWith(ENCRYPTION_PREFIX)) {
			return password;
		}
		try {
			// Bad Base64 throws IllegalArgumentException, which the catch below turns into
			// SlmException like any crypto error.
			byte[] data = Base64.getDecoder().decode(password.substring(ENCRYPTION_PREFIX.length()).trim());
			if (data.length <= IV_LENGTH) {
				throw new IllegalArgumentException("The encrypted password is too short");
			}
			// doFinal checks the tag, so a wrong key or changed bytes throw AEADBadTagException
			// instead of returning garbage.
			byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			LT.error(CLASSNAME, "decryptPassword", e);
			throw new SlmException(ERROR_CODE, e);
		}
	}

	/**
	 * A new Cipher per call, because the singleton is used from many threads and a Cipher holds
	 * per-operation state.
	 */
	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}
}
