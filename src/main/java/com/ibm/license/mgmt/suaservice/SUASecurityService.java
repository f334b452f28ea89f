package com.ibm.license.mgmt.suaservice;

import com.ibm.license.mgmt.encryption.exception.InitializationException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.exceptions.SlmException;

import java.security.Key;

/**
 * Security services of the server's REST and import layers: the encryption of the secrets kept in
 * the database (the passwords of the BigFix databases in dbo.datasource_databases, the users' API
 * tokens in dbo.users), the Rails UI session cookie and the key that signs audit snapshots.
 */
public interface SUASecurityService {
	/**
	 * Public, static and final like every interface field. The methods below split into database
	 * secrets, the Rails session and the audit snapshot key.
	 */
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/**
	 * Encrypts a secret for the database. The same secret always gives the same value, so an
	 * encrypted API token can be looked up in dbo.users.
	 * @param password - the plain secret
	 * @return Base64 of the encrypted secret; null for null
	 * @throws SlmException - when the secret cannot be encrypted
	 */
	String encryptDatabasePassword(String password) throws SlmException;

	/**
	 * @param encryptedPassword - a secret encrypted by {@link #encryptDatabasePassword(String)}
	 * @return the plain secret; null for null
	 * @throws SlmException - when the value cannot be decrypted or was not made with this server's key
	 */
	String decryptDatabasePassword(String encryptedPassword) throws SlmException;

	/**
	 * Decrypts the session cookie of the Rails UI (AES-256-CBC signed with HMAC-SHA1, keys derived
	 * from the application's secret_key_base).
	 * @param encryptedSession - the value of the session cookie
	 * @param secretKeyBase - the Rails secret_key_base
	 * @return the serialized (Ruby Marshal) session, or null when the cookie is missing, forged or
	 *         cannot be decrypted
	 */
	byte[] decryptRailsSession(String encryptedSession, String secretKeyBase);

	/**
	 * @return the private key that signs the checksums of an audit snapshot; its public key is
	 *         public_key.pem of the server's security folder
	 * @throws InitializationException - when the key pair cannot be read or does not match
	 */
	Key getAuditSnapshotSigningKey() throws InitializationException;
}
