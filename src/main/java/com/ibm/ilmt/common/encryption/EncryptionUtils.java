package com.ibm.ilmt.common.encryption;

import com.ibm.license.mgmt.pdf.Copyright;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SHA-256 hash of this string is the AES key for access codes, so any change to recur or
 * recur2 makes stored access codes undecodable.
 */
@SuppressWarnings({ "javadoc" })
public class EncryptionUtils {
	static final String COPYRIGHT = Copyright.COPYRIGHT;	

	/**
	 * UTF8 code name
	 */
	public static final String UTF8_ENCODING_NAME = "UTF-8"; 
	
	/**
	 * SHA-256 algorithm name
	 */
	public static final String SHA256_ALGORITHM = "SHA-256"; 
	
	/**
	 * SHA-1 algorithm name
	 */
	public static final String SHA1_ALGORITHM = "SHA-1"; 
	
	/**
	 * MD-5 algorithm name
	 */
	public static final String MD5_ALGORITHM = "MD5";
	
	/**
	 * SHA256_Base64
	 */
	public static final String SHA256_BASE_64	= "SHA256_Base64";
	
	private static MessageDigest sha256MessageDigest            = null;
	private static MessageDigest sha1MessageDigest              = null;	
	private static MessageDigest md5MessageDigest               = null;	
	private static boolean       isSha256MessageDigestCloneable = false;
	private static boolean       isSha1MessageDigestCloneable   = false;
	private static boolean       isMd5MessageDigestCloneable    = false;
	
	static {
		sha256MessageDigest            = initDigest(SHA256_ALGORITHM);
		isSha256MessageDigestCloneable = isDigestCloneable(sha256MessageDigest);
		
		sha1MessageDigest              = initDigest(SHA1_ALGORITHM);
		isSha1MessageDigestCloneable   = isDigestCloneable(sha1MessageDigest);
		
		md5MessageDigest               = initDigest(MD5_ALGORITHM);
		isMd5MessageDigestCloneable    = isDigestCloneable(md5MessageDigest);
	}
	
	private static MessageDigest initDigest(String algorithm){
		try {
			return MessageDigest.getInstance(algorithm);		
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
	
	private static boolean isDigestCloneable(MessageDigest digest){
		try {
		    digest.clone();
		    return true;
		  } catch (CloneNotSupportedException cnse) {
		    return false;
		  }
	}
	
	private static String random = null;
	
	// Computed on the first call and cached; later calls return the same string.
	public static String getRandom() {
		if (random == null) {
			Node node = new Node("empty");
			String encodedString = node.getNodesHashCode();
			random = new String(Base64.getDecoder().decode(recur2(encodedString, 15)));
		}
		return random;
	}
	
	// Runs iterationsLeft rounds. In each round a message longer than 40 characters is first cut
	// to its first half (60 characters become 30), then passed through recur and Base64 encoded.
	static String recur2(String message, int iterationsLeft) {
		if(iterationsLeft == 0) return message;
		if(message.length() > 40) {
			message = message.substring(0, message.length()/2);
		}
		
		return recur2(Base64.getEncoder().encodeToString(recur(message.getBytes(), iterationsLeft)), --iterationsLeft);
	}
	
	// Each pass returns one byte more than it gets, so the output length is the input length plus
	// iterationsLeft (4 bytes with 3 passes give 7).
	static byte[] recur(byte[] message, int iterationsLeft) {
		if(iterationsLeft == 0) return message;
		byte[] result = new byte[message.length + 1];
		byte i;
		for(i = 0; i < message.length; i++) {
			// Java's % keeps the sign, so Math.abs is needed for the negative index at i < 2; with
			// length 5 and i = 0, (-2) % 5 is -2 and becomes 2.
			result[(i + 5) % result.length] = (byte) ((message[Math.abs((i - 2) % message.length)] ^ message[Math.abs((i + 1) % message.length)]) | message[Math.abs((i + 3) % message.length)]);
		}
		Node node = new Node("empty");
		String testMessage = node.getNodesHashCode();
		// The loop writes len consecutive slots starting at 5 (mod len + 1), and this fills the
		// one slot left. With len 10 the loop fills 5..10 and 0..3, and (10 + 5) % 11 is 4.
		result[(i + 5) % result.length] = (byte) testMessage.codePointAt((i*i + 1) % testMessage.length());
		for(i = 0; i < result.length; i++) {
			// result[i] % 80 lies in -79..79, so each byte ends in -39..119.
			result[i] = (byte) (result[i]%80 + 40);
		}
		iterationsLeft--;
		return recur(result, iterationsLeft);
	}
	
	protected EncryptionUtils() {
		// Prevents this util class to be instantiated
	}
	
	/**
	 * Creates as SHA-256 hash of a string.
	 * @param String - the String
	 * @return byte[] - the hash.
	 * @throws IllegalStateException
	 *             - when an error occur during the hashing
	 * @throws IllegalArgumentException - when the algorithm is not supported
	 */
	public static final byte[] sha256Hash(String string) throws IllegalStateException, IllegalArgumentException {
		return getHash(string, SHA256_ALGORITHM);
	}
	
	private static final byte[] getHash(String string, String algorithm) throws IllegalStateException, IllegalArgumentException {
		MessageDigest md = getMessageDigest(algorithm);
		md.update(stringToUTF8ByteArray(string));
		return md.digest();
	}
	
	// Hands out a clone of the cached prototype when possible, else a new instance, so callers
	// never share a digest. Synchronized so the prototypes are cloned one at a time.
	private synchronized static MessageDigest getMessageDigest(String messageDigest) 
			throws IllegalStateException, IllegalArgumentException {
		try {
			MessageDigest digest = null;
			boolean       isCloneable = false;
			
			switch(messageDigest){
			case SHA256_ALGORITHM:	
				digest      = sha256MessageDigest;
				isCloneable = isSha256MessageDigestCloneable;
				break;
				
			case SHA1_ALGORITHM:
				digest      = sha1MessageDigest;
				isCloneable = isSha1MessageDigestCloneable;
				break;
				
			case MD5_ALGORITHM:
				digest      = md5MessageDigest;
				isCloneable = isMd5MessageDigestCloneable;
				break;				
			default:
				throw new IllegalArgumentException("The algorithm " + messageDigest + " is not supported");				
			}
			
			if (digest == null || ! isCloneable) {
				return MessageDigest.getInstance(messageDigest); 
			}else{
				return (MessageDigest)digest.clone(); 				
			}
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Error getting instance for algorithm " + 
					                            messageDigest + " - Exception message=" + e.getMessage());
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException("Error cloning " + messageDigest + " instance... - Exception message="
													+ e.getMessage());
		}
	}
	
	/**
	 * @param string - the string to be encrypted 
	 * @param algorithm - the encryption algo, SHA256_Base64 is the only supported one
	 * @return the encrypted String
	 */
	public static final String encrypt(String string, String algorithm){
		// A null algorithm throws NullPointerException here.
		if (algorithm.equals(SHA256_BASE_64)) {
			return Base64.getEncoder().encodeToString(sha256Hash(string));
		} else {
			throw new IllegalArgumentException("Not recognized algorithm " + algorithm);
		}
	}
	
	/**
	 * @param hostname the hostname
	 * @return the hashed hostname
	 */
	public static String generateHash(String hostname) {
		// The result is Base64 of the 32-byte SHA-256 digest, always 44 characters.
		return encrypt(hostname, SHA256_BASE_64);
	}
	
	/**
	 * @param bytes - e.g. a checksum
	 * @return the bytes as lower case hexadecimal digits, two per byte (the form sha256sum prints)
	 */
	public static String hexStringFromBytes(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/**
	 * Access code cipher: AES in GCM mode, keyed with the SHA-256 hash of {@link #getRandom()}.
	 * An encoded access code is Base64 of the 12 byte IV followed by the cipher text and its tag.
	 */
	private static final String ACCESS_CODE_CIPHER = "AES/GCM/NoPadding";
	// The encoded value is IV, then cipher text, then tag: 12 + n + 16 bytes. An 8-byte code gives
	// 36 bytes, which is 48 Base64 characters.
	private static final int ACCESS_CODE_IV_LENGTH = 12;
	private static final int ACCESS_CODE_TAG_BITS = 128;
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();

	private static Cipher accessCodeCipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(ACCESS_CODE_CIPHER);
		// The 32-byte SHA-256 digest gives an AES-256 key. It is derived again on every call and
		// is the same as long as getRandom returns the same string.
		cipher.init(mode, new SecretKeySpec(sha256Hash(getRandom()), "AES"),
				new GCMParameterSpec(ACCESS_CODE_TAG_BITS, iv));
		return cipher;
	}

	/**
	 * Encodes an access code (e.g. a keystore password) for storing in a configuration file.
	 * Counterpart of {@link #decodeAccessCode(String)}.
	 * @param accessCode - the plain access code
	 * @return Base64 of a fresh IV and the AES-GCM encrypted access code
	 */
	public static String encodeAccessCode(String accessCode) {
		byte[] iv = new byte[ACCESS_CODE_IV_LENGTH];
		// A fresh IV on every call, because GCM must not reuse an IV with the same key; the same
		// code therefore encodes differently each time.
		SECURE_RANDOM.nextBytes(iv);
		try {
			byte[] encrypted = accessCodeCipher(Cipher.ENCRYPT_MODE, iv).doFinal(accessCode.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Error encoding the access code - Exception message=" + e.getMessage(), e);
		}
	}

	/**
	 * Decodes an access code stored in a configuration file by {@link #encodeAccessCode(String)}.
	 * @param encodedAccessCode - Base64 of the IV and the encrypted access code
	 * @return the plain access code
	 * @throws IllegalArgumentException - when the value is not an access code encoded by encodeAccessCode
	 */
	public static String decodeAccessCode(String encodedAccessCode) throws IllegalArgumentException {
		// trim tolerates surrounding whitespace from a configuration file. Invalid Base64 throws
		// IllegalArgumentException from the decoder.
		byte[] data = Base64.getDecoder().decode(encodedAccessCode.trim());
		// Anything longer than the IV reaches doFinal. Data shorter than IV plus tag, a wrong key
		// or altered bytes fail the tag check there and surface as IllegalArgumentException.
		if (data.length <= ACCESS_CODE_IV_LENGTH) {
			throw new IllegalArgumentException("The encoded access code is too short");
		}
		try {
			Cipher cipher = accessCodeCipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, ACCESS_CODE_IV_LENGTH));
			byte[] plain = cipher.doFinal(data, ACCESS_CODE_IV_LENGTH, data.length - ACCESS_CODE_IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("The access code cannot be decoded - Exception message=" + e.getMessage(), e);
		}
	}

	/**
	 * Converts a string in charset utf8 to byte array.
	 * @param 
	 * 	string - the string
	 * @return 
	 * 	byte[] - the UTF-8 bytes
	 */
	private static byte[] stringToUTF8ByteArray(String string) throws IllegalStateException {
		try {
			return string.getBytes(UTF8_ENCODING_NAME);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Error converting string to UTF-8. Exception message="+ e.getMessage());
		}
	}
}
