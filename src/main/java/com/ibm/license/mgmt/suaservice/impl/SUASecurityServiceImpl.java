/*
 * Handles the server's secrets, each kind with its own keys. Database secrets use two subkeys that
 * the constructor derives once from the keystore's database key. Rails cookies use keys derived on
 * each call from the caller's secret_key_base. Audit snapshots are signed with an RSA key loaded
 * on first use. getInstance builds the one shared instance, and the signing key is then cached
 * under the instance lock. Failures surface as SlmException for database secrets, as
 * InitializationException for key setup, and as a logged null for cookies.
 */
package com.ibm.license.mgmt.suaservice.impl;

import com.ibm.license.mgmt.encryption.ServerKeyStore;
import com.ibm.license.mgmt.encryption.exception.InitializationException;
import com.ibm.license.mgmt.pdf.Copyright;
import com.ibm.license.mgmt.suaservice.SUASecurityService;
import com.ibm.license.mgmt.util.exceptions.SlmException;
import com.ibm.license.mgmt.util.logging.LT;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Security services of the server, keyed by the files of its security folder
 * ({@link ServerKeyStore#getSecurityFolder()}).
 * <ul>
 * <li>Database secrets: deterministic authenticated encryption (SIV construction) under the key
 * "databaseKey" of the server's keystore: the IV is the HMAC-SHA256 of the secret, cut to 16 bytes,
 * and the secret is encrypted with AES-CTR under that IV; the value is Base64 of IV and cipher text.
 * Decryption checks the IV against the decrypted secret.</li>
 * <li>Rails session cookies: as Rails 4 writes them with secret_key_base.</li>
 * <li>Audit snapshot signing: the RSA key pair private_key.pem (PKCS#8) and public_key.pem (X.509),
 * generated for the installation when neither file exists.</li>
 * </ul>
 */
public class SUASecurityServiceImpl implements SUASecurityService {
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String CLASSNAME = SUASecurityServiceImpl.class.getName();

	private static final String DATABASE_KEY_ALIAS = "databaseKey";
	private static final String ERROR_CODE = "CODDB3013E";

	private static final String HMAC_SHA256 = "HmacSHA256";
	private static final String CTR_CIPHER = "AES/CTR/NoPadding";
	private static final int SIV_LENGTH = 16;

	private static final String RAILS_SEPARATOR = "--";
	private static final String RAILS_ENCRYPTION_SALT = "encrypted cookie";
	private static final String RAILS_SIGNING_SALT = "signed encrypted cookie";
	private static final int RAILS_KEY_ITERATIONS = 1000;
	private static final int RAILS_DERIVED_KEY_BITS = 512;
	private static final int RAILS_CIPHER_KEY_LENGTH = 32;

	private static final String PRIVATE_KEY_FILE = "private_key.pem";
	private static final String PUBLIC_KEY_FILE = "public_key.pem";
	private static final String PRIVATE_KEY_LABEL = "PRIVATE KEY";
	private static final String PUBLIC_KEY_LABEL = "PUBLIC KEY";
	private static final int SIGNING_KEY_BITS = 3072;
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	/**
	 * Volatile, so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile SUASecurityServiceImpl instance;

	private final SecretKey sivMacKey;
	private final SecretKey sivCipherKey;
	/**
	 * Not final: getAuditSnapshotSigningKey fills it on first use while holding the instance lock.
	 */
	private PrivateKey auditSnapshotSigningKey;

	/**
	 * HMAC with two different labels turns one database key into a MAC key and a cipher key that
	 * differ. Each is 32 bytes, so the cipher key is AES-256.
	 */
	private SUASecurityServiceImpl(SecretKey databaseKey) throws GeneralSecurityException {
		this.sivMacKey = new SecretKeySpec(hmac(databaseKey, "siv mac"), HMAC_SHA256);
		this.sivCipherKey = new SecretKeySpec(hmac(databaseKey, "siv cipher"), "AES");
	}

	/**
	 * @return the service, its database key read from (or first generated into) the server's keystore
	 * @throws InitializationException - when the key cannot be read
	 */
	public static SUASecurityService getInstance() throws InitializationException {
		SUASecurityServiceImpl result = instance;
		if (result == null) {
			synchronized (SUASecurityServiceImpl.class) {
				if (instance == null) {
					try {
						// If the subkeys cannot be derived, the instance stays null, so a later
						// call tries again.
						instance = new SUASecurityServiceImpl(ServerKeyStore.getSecretKey(DATABASE_KEY_ALIAS));
					} catch (GeneralSecurityException e) {
						throw new InitializationException("The database key cannot be set up: " + e.getMessage(), e);
					}
				}
				result = instance;
			}
		}
		return result;
	}

	@Override
	public String encryptDatabasePassword(String password) throws SlmException {
		if (password == null) {
			return null;
		}
		try {
			byte[] plain = password.getBytes(StandardCharsets.UTF_8);
			// The IV depends only on the secret, which makes the output deterministic. A 10 byte
			// secret gives 16 + 10 = 26 bytes, which is 36 Base64 characters.
			byte[] iv = Arrays.copyOf(hmac(sivMacKey, plain), SIV_LENGTH);
			byte[] encrypted = ctr(iv).doFinal(plain);
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(SIV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			LT.error(CLASSNAME, "encryptDatabasePassword", e);
			throw new SlmException(ERROR_CODE, e);
		}
	}

	@Override
	public String decryptDatabasePassword(String encryptedPassword) throws SlmException {
		if (encryptedPassword == null) {
			return null;
		}
		try {
			byte[] data = Base64.getDecoder().decode(encryptedPassword.trim());
			// Exactly 16 bytes is allowed, since an empty secret encrypts to the IV alone.
			if (data.length < SIV_LENGTH) {
				throw new IllegalArgumentException("The encrypted password is too short");
			}
			byte[] iv = Arrays.copyOf(data, SIV_LENGTH);
			// The IV is also the CTR counter, so decryption needs nothing beyond the stored value.
			byte[] plain = ctr(iv).doFinal(data, SIV_LENGTH, data.length - SIV_LENGTH);
			// CTR has no tag, so this HMAC check is the only integrity check. A wrong key or a
			// changed byte yields plaintext whose HMAC does not match the stored IV. isEqual
			// compares in constant time.
			if (!MessageDigest.isEqual(iv, Arrays.copyOf(hmac(sivMacKey, plain), SIV_LENGTH))) {
				throw new IllegalArgumentException("The encrypted password was not made with this server's key or is damaged");
			}
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			LT.error(CLASSNAME, "decryptDatabasePassword", e);
			throw new SlmException(ERROR_CODE, e);
		}
	}

	/**
	 * The cookie is URL-encoded "data--digest": digest is the hex HMAC-SHA1 of data, data is Base64
	 * of "cipher text--IV" (both Base64), AES-256-CBC. The signing key and the cipher key are PBKDF2
	 * (HMAC-SHA1, 1000 iterations, 64 bytes) of secret_key_base with the salts "signed encrypted
	 * cookie" and "encrypted cookie"; the cipher uses the first 32 bytes of its key.
	 */
	@Override
	public byte[] decryptRailsSession(String encryptedSession, String secretKeyBase) {
		final String METHOD = "decryptRailsSession";
		if (encryptedSession == null || secretKeyBase == null) {
			LT.error(CLASSNAME, METHOD, "No session cookie or no secret_key_base to decrypt it with.");
			return null;
		}
		try {
			String cookie = URLDecoder.decode(encryptedSession, StandardCharsets.UTF_8);
			// Neither standard Base64 nor hex contains '-', so the last "--" is the one before the
			// digest.
			int digestStart = cookie.lastIndexOf(RAILS_SEPARATOR);
			if (digestStart < 0) {
				throw new IllegalArgumentException("The session cookie is not signed");
			}
			String data = cookie.substring(0, digestStart);
			// Odd-length or non-hex digests throw IllegalArgumentException, which ends in the null
			// return.
			byte[] digest = HexFormat.of().parseHex(cookie.substring(digestStart + RAILS_SEPARATOR.length()));
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(pbkdf2(secretKeyBase, RAILS_SIGNING_SALT), "HmacSHA1"));
			// The HMAC covers the Base64 text as sent, not its decoded bytes, and is checked
			// before any decryption.
			if (!MessageDigest.isEqual(digest, mac.doFinal(data.getBytes(StandardCharsets.US_ASCII)))) {
				throw new IllegalArgumentException("The signature of the session cookie does not match");
			}

			// The decoded message is again "cipher text--IV", with both halves in Base64.
			String message = new String(Base64.getDecoder().decode(data), StandardCharsets.US_ASCII);
			int ivStart = message.lastIndexOf(RAILS_SEPARATOR);
			if (ivStart < 0) {
				throw new IllegalArgumentException("The session cookie holds no IV");
			}
			byte[] encrypted = Base64.getDecoder().decode(message.substring(0, ivStart));
			byte[] iv = Base64.getDecoder().decode(message.substring(ivStart + RAILS_SEPARATOR.length()));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// PBKDF2 gives 64 bytes; AES-256 takes the first 32.
			cipher.init(Cipher.DECRYPT_MODE,
					new SecretKeySpec(Arrays.copyOf(pbkdf2(secretKeyBase, RAILS_ENCRYPTION_SALT), RAILS_CIPHER_KEY_LENGTH), "AES"),
					new IvParameterSpec(iv));
			// Bad padding from a wrong key throws BadPaddingException, so the caller receives
			// null, not bytes.
			return cipher.doFinal(encrypted);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			LT.error(CLASSNAME, METHOD, "The Rails session cookie cannot be decrypted: " + e.getMessage());
			return null;
		}
	}

	@Override
	public synchronized Key getAuditSnapshotSigningKey() throws InitializationException {
		// The pair is read once and cached. If reading fails, the field stays null and the next
		// call tries again.
		if (auditSnapshotSigningKey == null) {
			auditSnapshotSigningKey = readAuditSnapshotSigningKey();
		}
		return auditSnapshotSigningKey;
	}

	/**
	 * Reads the key pair and checks that its halves belong together; generates and writes a pair
	 * for this installation when neither file exists.
	 */
	private static PrivateKey readAuditSnapshotSigningKey() throws InitializationException {
		Path folder = ServerKeyStore.getSecurityFolder().toPath();
		Path privateKeyFile = folder.resolve(PRIVATE_KEY_FILE);
		Path publicKeyFile = folder.resolve(PUBLIC_KEY_FILE);
		try {
			// A pair is generated only when both files are missing. If just one exists, readPem
			// fails on the other and the exception is wrapped below.
			if (!Files.exists(privateKeyFile) && !Files.exists(publicKeyFile)) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(SIGNING_KEY_BITS);
				KeyPair pair = generator.generateKeyPair();
				Files.createDirectories(folder);
				// The file is created empty and restricted where POSIX permissions exist, before
				// the key is written into it. createFile fails if the file already exists. On
				// other file systems the permissions are left as the system sets them.
				Files.createFile(privateKeyFile);
				if (folder.getFileSystem().supportedFileAttributeViews().contains("posix")) {
					Files.setPosixFilePermissions(privateKeyFile, PosixFilePermissions.fromString("rw-------"));
				}
				Files.writeString(privateKeyFile, pem(PRIVATE_KEY_LABEL, pair.getPrivate().getEncoded()), StandardCharsets.US_ASCII);
				Files.writeString(publicKeyFile, pem(PUBLIC_KEY_LABEL, pair.getPublic().getEncoded()), StandardCharsets.US_ASCII);
				LT.info(CLASSNAME, "readAuditSnapshotSigningKey", "Generated the audit snapshot signing key pair in " + folder.toAbsolutePath());
				return pair.getPrivate();
			}
			KeyFactory factory = KeyFactory.getInstance("RSA");
			// PKCS#8 and X.509 are the encodings that getEncoded produces for RSA private and
			// public keys, matching what the branch above writes.
			PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(readPem(privateKeyFile, PRIVATE_KEY_LABEL)));
			PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(readPem(publicKeyFile, PUBLIC_KEY_LABEL)));

			// Any fixed bytes serve as the probe. The signature verifies only if both files hold
			// halves of the same pair.
			byte[] probe = PUBLIC_KEY_FILE.getBytes(StandardCharsets.US_ASCII);
			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initSign(privateKey);
			signature.update(probe);
			byte[] signed = signature.sign();
			signature.initVerify(publicKey);
			signature.update(probe);
			if (!signature.verify(signed)) {
				throw new InitializationException(privateKeyFile.toAbsolutePath() + " is not the private key of " + publicKeyFile.toAbsolutePath(), null);
			}
			return privateKey;
		} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
			throw new InitializationException("The audit snapshot signing key cannot be read from " + folder.toAbsolutePath() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Base64 in 64-character lines separated by '\n', between the BEGIN and END markers that
	 * readPem searches for.
	 */
	private static String pem(String label, byte[] der) {
		return "-----BEGIN " + label + "-----\n"
				+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
				+ "\n-----END " + label + "-----\n";
	}

	private static byte[] readPem(Path file, String label) throws IOException {
		String text = Files.readString(file, StandardCharsets.US_ASCII);
		String begin = "-----BEGIN " + label + "-----";
		String end = "-----END " + label + "-----";
		// A missing END marker gives -1, so the check stop < start also rejects it. The MIME
		// decoder skips the line breaks between the markers.
		int start = text.indexOf(begin);
		int stop = text.indexOf(end);
		if (start < 0 || stop < start) {
			throw new IllegalArgumentException(file.toAbsolutePath() + " holds no PEM " + label);
		}
		return Base64.getMimeDecoder().decode(text.substring(start + begin.length(), stop));
	}

	/**
	 * CTR has no padding, so the cipher text has exactly the length of the secret.
	 */
	private Cipher ctr(byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CTR_CIPHER);
		// CTR is its own inverse: the same call encrypts and decrypts
		cipher.init(Cipher.ENCRYPT_MODE, sivCipherKey, new IvParameterSpec(iv));
		return cipher;
	}

	/**
	 * Used only to derive the subkeys, from fixed ASCII labels.
	 */
	private static byte[] hmac(SecretKey key, String label) throws GeneralSecurityException {
		return hmac(key, label.getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] hmac(SecretKey key, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance(HMAC_SHA256);
		mac.init(key);
		return mac.doFinal(data);
	}

	/**
	 * 512 bits are 64 bytes, which covers the HMAC-SHA1 signing key and the longer input the AES
	 * key is cut from.
	 */
	private static byte[] pbkdf2(String secretKeyBase, String salt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(secretKeyBase.toCharArray(), salt.getBytes(StandardCharsets.US_ASCII),
				RAILS_KEY_ITERATIONS, RAILS_DERIVED_KEY_BITS);
		try {
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} finally {
			// The finally block wipes the spec's copy of the secret, even when the key factory
			// throws.
			spec.clearPassword();
		}
	}
}
