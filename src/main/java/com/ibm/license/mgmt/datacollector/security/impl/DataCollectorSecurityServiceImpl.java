package com.ibm.license.mgmt.datacollector.security.impl;

import com.ibm.ilmt.common.encryption.EncryptionUtils;
import com.ibm.license.mgmt.datacollector.CommandLineParser.CommandType;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationHelper;
import com.ibm.license.mgmt.datacollector.configuration.ConfigurationProperties;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorException;
import com.ibm.license.mgmt.datacollector.exception.DataCollectorSecurityException;
import com.ibm.license.mgmt.datacollector.security.SecurityProperties;
import com.ibm.license.mgmt.datacollector.util.CLILogger;
import com.ibm.license.mgmt.datacollector.util.CommandLineRunner;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Security module of the data collector.
 * <ul>
 * <li>The key store keydb/keys.p12 (PKCS#12, password from SecurityProperties) holds the AES key that
 * encrypts the VM manager passwords in the configuration files (alias dataCollectorKey) and the
 * certificates of VM managers added by the user, which the collector trusts.</li>
 * <li>The key store keydb/vmman_store.p12 holds the key pair (alias clikey) of the control socket the
 * running collector listens on; its clients trust that certificate.</li>
 * </ul>
 * {@link #init()} makes whatever is missing. An encrypted password is <code>{AES}</code> followed by the
 * Base64 of the GCM nonce and the cipher text.
 */
public class DataCollectorSecurityServiceImpl {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASS_NAME = DataCollectorSecurityServiceImpl.class.getName();

	/**
	 * Set by {@link #init()} when the command is a client of the running collector (stop, reload
	 * configuration, test running status), which talks to the control socket only.
	 */
	public static boolean ifRMI = false;

	private static final DataCollectorSecurityServiceImpl INSTANCE = new DataCollectorSecurityServiceImpl();

	private static final String KEY_STORE_TYPE = "PKCS12"; //$NON-NLS-1$
	private static final String ENCRYPTED_PREFIX = "{AES}"; //$NON-NLS-1$
	private static final String CIPHER = "AES/GCM/NoPadding"; //$NON-NLS-1$
	private static final String KEY_ALGORITHM = "AES"; //$NON-NLS-1$
	private static final String KEY_PROVIDER = "SunJCE"; //$NON-NLS-1$
	private static final int KEY_SIZE = 256;
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final String CLI_KEY_ALIAS = "clikey"; //$NON-NLS-1$
	private static final String CLI_CERTIFICATE_NAME = "CN=localhost, OU=VM Manager Tool"; //$NON-NLS-1$
	private static final String CLI_CERTIFICATE_VALIDITY_DAYS = "3650"; //$NON-NLS-1$
	static final String SAVING_PASSWORD_FAILED = "VMM Saving password to main configuration file failed."; //$NON-NLS-1$

	/**
	 * One generator for every nonce.
	 */
	private final SecureRandom random = new SecureRandom();

	/**
	 * Volatile because init and regenerateKey set it while other threads encrypt; until init
	 * succeeds it is null and cipher throws CODSV0030E.
	 */
	private volatile SecretKey encryptionKey;

	private DataCollectorSecurityServiceImpl() {
	}

	public static DataCollectorSecurityServiceImpl getInstance() {
		return INSTANCE;
	}

	/**
	 * Loads the encryption key, creating the key stores and the key when they do not exist yet.
	 * 
	 * @throws DataCollectorSecurityException
	 *             CODSV0019E when a key store cannot be read, made or written
	 */
	public void init() throws DataCollectorSecurityException {
		// Set on every init: true when any of the three command properties is the system property
		// value "true".
		ifRMI = Boolean.getBoolean(CommandType.STOP.getPropertyName())
				|| Boolean.getBoolean(CommandType.RELOAD_CONFIG.getPropertyName())
				|| Boolean.getBoolean(CommandType.TEST_RUNNIG_STATUS.getPropertyName());
		File keyStoreFile = new File(ConfigurationHelper.getKeyStoreFilePath());
		try {
			// The directory must exist before store writes its temporary file there.
			Files.createDirectories(keyStoreFile.getAbsoluteFile().getParentFile().toPath());
			KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
			// Without a key store, an empty one is started; it gets a new key below and is
			// written.
			if (keyStoreFile.exists()) {
				load(keyStore, keyStoreFile);
			} else {
				keyStore.load(null, null);
			}
			// The key entry has its own password (getKeyRandom), apart from the store password
			// used by load (getRandom). getKey gives null when the alias is missing.
			Key key = keyStore.getKey(SecurityProperties.DATA_COLLECTION_KEY_LABEL, SecurityProperties.getKeyRandom().toCharArray());
			// Otherwise a new key replaces it, and texts encrypted with an earlier key no longer
			// decrypt.
			if (key instanceof SecretKey) {
				encryptionKey = (SecretKey) key;
			} else {
				encryptionKey = storeNewKey(keyStore, keyStoreFile);
				LT.info(CLASS_NAME, "init()", "Created the encryption key in " + keyStoreFile.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Runs after the encryption key is in place; its failure is reported as CODSV0019E
			// with the path of the main key store, not of the control socket store.
			createControlSocketKeyStoreIfMissing();
		} catch (GeneralSecurityException | IOException | DataCollectorException e) {
			throw new DataCollectorSecurityException("CODSV0019E", e, keyStoreFile.getPath()); //$NON-NLS-1$
		}
	}

	/**
	 * Replaces the encryption key by a new one. Passwords encrypted with the old key must be encrypted
	 * again by the caller.
	 */
	public void regenerateKey() throws UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException,
			KeyStoreException, NoSuchProviderException, IOException {
		File keyStoreFile = new File(ConfigurationHelper.getKeyStoreFilePath());
		KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
		// The key store must exist here; a missing file gives an IOException.
		load(keyStore, keyStoreFile);
		storeNewKey(keyStore, keyStoreFile);
		// read back what was stored
		KeyStore stored = KeyStore.getInstance(KEY_STORE_TYPE);
		load(stored, keyStoreFile);
		// encryptionKey changes only after the new key was stored and read back from the file.
		encryptionKey = (SecretKey) stored.getKey(SecurityProperties.DATA_COLLECTION_KEY_LABEL,
				SecurityProperties.getKeyRandom().toCharArray());
		LT.info(CLASS_NAME, "regenerateKey()", "Encryption key regenerated in " + keyStoreFile.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the text encrypted with the encryption key; a text that is empty or already encrypted as it is
	 */
	public String encryptIfNotEncrypted(String text) throws DataCollectorSecurityException {
		// Null and empty come back unchanged. Any text beginning with {AES} is taken as encrypted,
		// so nothing is encrypted twice.
		if (text == null || text.isEmpty() || text.startsWith(ENCRYPTED_PREFIX)) {
			return text;
		}
		// A fresh 12-byte nonce per call: GCM needs a nonce that is never reused with a key, and
		// the same password encrypts differently each time.
		byte[] nonce = new byte[NONCE_LENGTH];
		random.nextBytes(nonce);
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(text.getBytes(StandardCharsets.UTF_8));
			// Layout: nonce, then cipher text with its 16-byte tag. A 5-byte password gives 12 + 5
			// + 16 = 33 bytes, 44 Base64 characters after {AES}.
			return ENCRYPTED_PREFIX + Base64.getEncoder().encodeToString(
					ByteBuffer.allocate(nonce.length + encrypted.length).put(nonce).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new DataCollectorSecurityException("CODSV0029E", e); //$NON-NLS-1$
		}
	}

	/**
	 * @return the plain text of a text encrypted by {@link #encryptIfNotEncrypted(String)}; a text that is
	 *         not encrypted as it is
	 * @throws DataCollectorSecurityException
	 *             CODSV0029E when the text cannot be decrypted with the current key
	 */
	public String decrypt(String stored) throws DataCollectorSecurityException {
		// Texts without the prefix come back unchanged, so plain passwords in configuration files
		// still work.
		if (stored == null || !stored.startsWith(ENCRYPTED_PREFIX)) {
			return stored;
		}
		try {
			byte[] data = Base64.getDecoder().decode(stored.substring(ENCRYPTED_PREFIX.length()));
			// Twelve bytes or fewer hold no cipher text at all.
			if (data.length <= NONCE_LENGTH) {
				throw new DataCollectorSecurityException("CODSV0029E"); //$NON-NLS-1$
			}
			byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, NONCE_LENGTH)).doFinal(data, NONCE_LENGTH,
					data.length - NONCE_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new DataCollectorSecurityException("CODSV0029E", e); //$NON-NLS-1$
		}
	}

	/**
	 * Protects the key store and its keys with a new password, and stores the encoded password in the
	 * main configuration file.
	 * 
	 * @throws IOException
	 *             with the message {@value #SAVING_PASSWORD_FAILED} when the main configuration file cannot
	 *             be written (the key store is left unchanged then)
	 */
	public void changeKeystorePassword(String keyStorePath, String mainConfigurationFile, String newPassword)
			throws UnrecoverableKeyException, IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException {
		File keyStoreFile = new File(keyStorePath);
		KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
		load(keyStore, keyStoreFile);
		// Key entries are read with the current key password and set again with the new one;
		// certificate entries carry no password.
		char[] oldKeyPassword = SecurityProperties.getKeyRandom().toCharArray();
		char[] password = newPassword.toCharArray();
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				Key key = keyStore.getKey(alias, oldKeyPassword);
				keyStore.setKeyEntry(alias, key, password, keyStore.getCertificateChain(alias));
			}
		}
		// The temporary file sits beside the key store, so the move stays on one file system.
		Path temporary = Files.createTempFile(keyStoreFile.getAbsoluteFile().getParentFile().toPath(), keyStoreFile.getName(), ".tmp"); //$NON-NLS-1$
		try {
			try (OutputStream out = Files.newOutputStream(temporary)) {
				keyStore.store(out, password);
			}
			// Order: new store written to the temporary file, password saved to the configuration,
			// only then the store replaced. If saving fails, finally deletes the temporary file
			// and the old store stays.
			try {
				writeKeystorePassword(new File(mainConfigurationFile), EncryptionUtils.encodeAccessCode(newPassword));
			} catch (IOException e) {
				throw new IOException(SAVING_PASSWORD_FAILED, e);
			}
			Files.move(temporary, keyStoreFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move there is nothing left to delete.
			Files.deleteIfExists(temporary);
		}
		CLILogger.printAndLogMessage("CODSV0005I", new Object[] { keyStorePath }, "changeKeystorePassword"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Adds an X.509 certificate (PEM or DER file) to the key store as a trusted certificate.
	 * 
	 * @throws IllegalArgumentException
	 *             when the key store already has an entry with that alias
	 */
	public void addCertificate(String keyStorePath, String alias, String certificateFile)
			throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
		File keyStoreFile = new File(keyStorePath);
		KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
		load(keyStore, keyStoreFile);
		// Checked before the certificate file is read, so a taken alias never overwrites an entry.
		if (keyStore.containsAlias(alias)) {
			throw new IllegalArgumentException("The key store already has an entry with the alias " + alias); //$NON-NLS-1$
		}
		Certificate certificate;
		try (InputStream in = new FileInputStream(certificateFile)) {
			// The X.509 factory reads both PEM and DER files.
			certificate = CertificateFactory.getInstance("X.509").generateCertificate(in); //$NON-NLS-1$
		}
		keyStore.setCertificateEntry(alias, certificate);
		store(keyStore, keyStoreFile);
		CLILogger.printAndLogMessage("CODSV0004I", new Object[] { certificateFile, alias }, "addCertificate"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private Cipher cipher(int mode, byte[] nonce) throws GeneralSecurityException, DataCollectorSecurityException {
		// Read once, so a concurrent regenerateKey cannot change the key between the check and
		// init.
		SecretKey key = encryptionKey;
		if (key == null) {
			throw new DataCollectorSecurityException("CODSV0030E"); //$NON-NLS-1$
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		// The 128-bit tag and the nonce must match at decryption.
		cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, nonce));
		return cipher;
	}

	private static SecretKey storeNewKey(KeyStore keyStore, File keyStoreFile)
			throws NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException, CertificateException, IOException {
		// Asks for the SunJCE provider by name; NoSuchProviderException when the runtime lacks it.
		KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM, KEY_PROVIDER);
		generator.init(KEY_SIZE);
		SecretKey key = generator.generateKey();
		// Protected with the key password getKeyRandom, which init and regenerateKey use to read
		// it back.
		keyStore.setEntry(SecurityProperties.DATA_COLLECTION_KEY_LABEL, new KeyStore.SecretKeyEntry(key),
				new KeyStore.PasswordProtection(SecurityProperties.getKeyRandom().toCharArray()));
		store(keyStore, keyStoreFile);
		return key;
	}

	private static void load(KeyStore keyStore, File file) throws IOException, NoSuchAlgorithmException, CertificateException {
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, SecurityProperties.getRandom().toCharArray());
		}
	}

	private static void store(KeyStore keyStore, File file) throws IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {
		// Written to a temporary file first, then moved over the store, so a failed write leaves
		// the old file in place.
		Path temporary = Files.createTempFile(file.getAbsoluteFile().getParentFile().toPath(), file.getName(), ".tmp"); //$NON-NLS-1$
		try {
			try (OutputStream out = Files.newOutputStream(temporary)) {
				keyStore.store(out, SecurityProperties.getRandom().toCharArray());
			}
			Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}

	/**
	 * Makes the key pair of the control socket with keytool (the home directory's Java, else the running
	 * one) when its key store does not exist.
	 */
	private static void createControlSocketKeyStoreIfMissing() throws DataCollectorException, IOException {
		File store = new File(ConfigurationHelper.getPrivateVMMANCLIStoreFilePath());
		// An existing store is kept as it is, with its key pair.
		if (store.exists()) {
			return;
		}
		String executable = CommandLineRunner.isWindowsOS() ? "keytool.exe" : "keytool"; //$NON-NLS-1$ //$NON-NLS-2$
		File keyTool = new File(ConfigurationHelper.getKeyToolFolderPath(), executable);
		// Falls back to the bin directory of the running Java when the configured keytool cannot
		// be executed.
		if (!keyTool.canExecute()) {
			keyTool = new File(System.getProperty("java.home") + File.separator + "bin", executable); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The store and the key get the same password.
		String password = EncryptionUtils.getRandom();
		List<String> command = new ArrayList<String>(Arrays.asList(keyTool.getPath(), "-genkeypair", "-alias", CLI_KEY_ALIAS, //$NON-NLS-1$ //$NON-NLS-2$
				"-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA256withRSA", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				"-validity", CLI_CERTIFICATE_VALIDITY_DAYS, "-dname", CLI_CERTIFICATE_NAME, //$NON-NLS-1$ //$NON-NLS-2$
				"-keystore", store.getAbsolutePath(), "-storetype", KEY_STORE_TYPE, //$NON-NLS-1$ //$NON-NLS-2$
				"-storepass", password, "-keypass", password, "-noprompt")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		CommandLineRunner.ProcessResult result = CommandLineRunner.runProcess(command.toArray(new String[0]), false, true, true, false);
		// Both the exit code and the new file are checked.
		if (result.getReturnCode() != 0 || !store.exists()) {
			throw new IOException("keytool could not make " + store.getPath() + ": " + result.getBothOutputs()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		LT.info(CLASS_NAME, "createControlSocketKeyStoreIfMissing()", "Created the control socket key store " + store.getPath()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Replaces (or adds) the line of the key store password in the main configuration file.
	 */
	private static void writeKeystorePassword(File mainConfigurationFile, String encodedPassword) throws IOException {
		String name = ConfigurationProperties.KEYSTORE_PASSWORD.getPropertyName();
		// A missing file is created holding only the password line.
		List<String> lines = mainConfigurationFile.exists()
				? new ArrayList<String>(Files.readAllLines(mainConfigurationFile.toPath(), StandardCharsets.UTF_8))
				: new ArrayList<String>();
		String line = name + "=" + encodedPassword; //$NON-NLS-1$
		boolean replaced = false;
		for (int i = 0; i < lines.size(); i++) {
			// Every matching line is replaced; with none, the line is appended at the end. A line
			// with a space before = does not match, so a second line is added.
			if (lines.get(i).startsWith(name + "=")) { //$NON-NLS-1$
				lines.set(i, line);
				replaced = true;
			}
		}
		if (!replaced) {
			lines.add(line);
		}
		// The temporary file sits beside the configuration file; a failed write leaves the file
		// unchanged.
		Path temporary = Files.createTempFile(mainConfigurationFile.getAbsoluteFile().getParentFile().toPath(),
				mainConfigurationFile.getName(), ".tmp"); //$NON-NLS-1$
		try {
			Files.write(temporary, lines, StandardCharsets.UTF_8);
			Files.move(temporary, mainConfigurationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(temporary);
		}
	}
}
