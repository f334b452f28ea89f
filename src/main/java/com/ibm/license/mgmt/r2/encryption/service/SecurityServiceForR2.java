package com.ibm.license.mgmt.r2.encryption.service;

import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

/**
 * Encrypts the credentials the server stores for later use: the passwords of the VM managers and
 * the Red Hat Marketplace pull secrets of the computer groups.
 */
public interface SecurityServiceForR2 {
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * @param password - the plain password
	 * @return the password encrypted, marked with the prefix {encrypted}; null for null
	 * @throws SlmException - when the password cannot be encrypted
	 */
	String encryptPassword(String password) throws SlmException;

	/**
	 * @param password - a password encrypted by {@link #encryptPassword(String)}; a value without
	 *            the {encrypted} prefix is not encrypted and is returned as it is
	 * @return the plain password; null for null
	 * @throws SlmException - when the encrypted password cannot be decrypted (other key, damaged)
	 */
	String decryptPassword(String password) throws SlmException;
}
