package com.ibm.license.mgmt.encryption;

import com.ibm.license.mgmt.pdf.Copyright;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Basic encodings shared by the encryption algorithms.
 */
public class EncryptionAlgorithmBase {
	static final String COPYRIGHT = Copyright.COPYRIGHT;

	protected EncryptionAlgorithmBase() {
		// static helpers only
	}

	/**
	 * Decodes Base64 text, in either the URL-safe or the standard alphabet, with or without padding
	 * (e.g. one part of a JSON web token).
	 * @param encoded - the Base64 text
	 * @return the decoded bytes read as UTF-8
	 * @throws IllegalArgumentException - when the text is not Base64
	 */
	public static String basicDecode(String encoded) throws IllegalArgumentException {
		// Maps the standard alphabet onto the URL-safe one, so one decoder reads both. Null input
		// throws NullPointerException.
		String urlSafe = encoded.trim().replace('+', '-').replace('/', '_');
		int end = urlSafe.length();
		// Padding is stripped because the URL decoder accepts unpadded text, so "YQ==" and "YQ"
		// both give "a".
		while (end > 0 && urlSafe.charAt(end - 1) == '=') {
			end--;
		}
		// Bytes that are not valid UTF-8 become replacement characters rather than an error.
		return new String(Base64.getUrlDecoder().decode(urlSafe.substring(0, end)), StandardCharsets.UTF_8);
	}
}
