package com.ibm.license.mgmt.encryption;

import com.ibm.ilmt.common.encryption.EncryptionUtils;
import com.ibm.license.mgmt.encryption.exception.InitializationException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The server's own secret keys. They are kept in the PKCS#12 keystore keys.p12 of the server's
 * security folder, resources/security under the working directory (the folder that also holds the
 * audit snapshot's public_key.pem). As with the data collector's keydb/keys.p12, the keystore and
 * its keys are protected by one password: the access code (encoded with
 * {@link EncryptionUtils#encodeAccessCode(String)}) set in the system property
 * {@value #KEYSTORE_PASSWORD_PROPERTY}, else the product's default one. A key missing from the
 * keystore is generated (AES-256) and stored there, so each installation has keys of its own.
 */
public final class ServerKeyStore {
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = ServerKeyStore.class.getName();

	/** system property holding the encoded access code of the keystore */
	public static final String KEYSTORE_PASSWORD_PROPERTY = "com.ibm.license.mgmt.security.keystore.password";

	private static final String KEYSTORE_FILE = "keys.p12";
	private static final String KEYSTORE_TYPE = "PKCS12";
	private static final String SECRET_KEY_ALGORITHM = "AES";
	private static final int SECRET_KEY_BITS = 256;
	private static final String OWNER_ONLY = "rw-------";

	private ServerKeyStore() {
		// static helpers only
	}

	/**
	 * @return the server's security folder: resources/security under the working directory
	 */
	public static File getSecurityFolder() {
		// The path depends on user.dir, so the folder follows the directory the server was started
		// from. Nothing here creates it until a key has to be stored.
		return new File(System.getProperty("user.dir") + File.separator + "resources" + File.separator + "security");
	}

	/**
	 * Reads a secret key from the keystore, generating and storing it first when the keystore (or the
	 * key) does not exist yet.
	 * @param alias - the name of the key in the keystore
	 * @return the key
	 * @throws InitializationException - when the keystore cannot be read or written, or its password
	 *             setting cannot be decoded
	 */
	public static synchronized SecretKey getSecretKey(String alias) throws InitializationException {
		// The method is synchronized so that two threads asking for a missing key cannot each
		// generate and store a different one in this JVM.
		File file = new File(getSecurityFolder(), KEYSTORE_FILE);
		char[] password = null;
		try {
			password = readPassword();
			KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
			if (file.isFile()) {
				try (InputStream in = Files.newInputStream(file.toPath())) {
					keyStore.load(in, password);
				}
			} else {
				// A null stream gives an empty keystore in memory. The file is written only once a
				// key has to be added.
				keyStore.load(null, password);
			}
			// One password guards both the keystore and each entry. getKey returns null when the
			// alias is missing, which leads to generating the key.
			Key key = keyStore.getKey(alias, password);
			if (key == null) {
				KeyGenerator generator = KeyGenerator.getInstance(SECRET_KEY_ALGORITHM);
				generator.init(SECRET_KEY_BITS);
				SecretKey secretKey = generator.generateKey();
				keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(secretKey), new KeyStore.PasswordProtection(password));
				// The key is stored before it is returned, so the next call reads the same key. If
				// storing fails, the key is not handed out and the failure becomes an
				// InitializationException.
				store(keyStore, file.toPath(), password);
				LT.info(CLASSNAME, "getSecretKey", "Generated the key " + alias + " in " + file.getAbsolutePath());
				return secretKey;
			}
			if (!(key instanceof SecretKey)) {
				throw new InitializationException("The entry " + alias + " of " + file.getAbsolutePath() + " is not a secret key", null);
			}
			return (SecretKey) key;
		} catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
			throw new InitializationException("The key " + alias + " cannot be read from " + file.getAbsolutePath() + ": " + e.getMessage(), e);
		} finally {
			// The password array is wiped on every path, failures included.
			if (password != null) {
				Arrays.fill(password, '\0');
			}
		}
	}

	private static char[] readPassword() {
		String encoded = System.getProperty(KEYSTORE_PASSWORD_PROPERTY);
		if (encoded == null || encoded.trim().isEmpty()) {
			return EncryptionUtils.getRandom().toCharArray();
		}
		return EncryptionUtils.decodeAccessCode(encoded).toCharArray();
	}

	/**
	 * Writes the keystore to a file of the owner only next to the target, then moves it in place.
	 */
	private static void store(KeyStore keyStore, Path target, char[] password) throws GeneralSecurityException, IOException {
		Path folder = target.toAbsolutePath().getParent();
		Files.createDirectories(folder);
		// The temporary file sits in the same folder as the target, so the move stays on one file
		// system. A failed write leaves the old keys.p12 as it was.
		Path temp = Files.createTempFile(folder, KEYSTORE_FILE, ".tmp");
		try {
			// Permissions are set before any key bytes are written. Without a POSIX view the
			// temporary file keeps the file system's default access.
			if (folder.getFileSystem().supportedFileAttributeViews().contains("posix")) {
				Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString(OWNER_ONLY));
			}
			try (OutputStream out = Files.newOutputStream(temp)) {
				keyStore.store(out, password);
			}
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move the temporary file is gone and this does nothing. After a
			// failure it removes the partial file.
			Files.deleteIfExists(temp);
		}
	}
}
