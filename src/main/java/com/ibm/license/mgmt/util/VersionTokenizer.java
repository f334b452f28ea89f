package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A version string (e.g. "10.0.7.52", "9.5.13-beta") split into tokens and ordered token by token.
 * <ul>
 * <li>Tokens are the runs of letters and digits; any other character separates them, and a change between digits
 * and letters ends a token ("10a" is "10", "a").</li>
 * <li>Numeric tokens compare as numbers ("10.100" is above "10.38").</li>
 * <li>A missing token counts as 0, so "10.38" equals "10.38.0".</li>
 * <li>A word token (e.g. "beta") is below any number, so "10.38-beta" is below "10.38"; words compare ignoring
 * case.</li>
 * </ul>
 */
public class VersionTokenizer {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final String ZERO = "0"; //$NON-NLS-1$

	private final List<String> tokens = new ArrayList<>();

	/**
	 * @param version version string; null or empty means no tokens (version 0)
	 */
	public VersionTokenizer(String version) {
		if (version == null) {
			return;
		}
		StringBuilder token = new StringBuilder();
		for (int i = 0; i < version.length(); i++) {
			char c = version.charAt(i);
			// Letters and digits are Unicode here, but digits are ASCII below, so a non-ASCII
			// digit is treated as a letter.
			if (!Character.isLetterOrDigit(c)) {
				flush(token);
			} else {
				// "9.5.13-beta" gives "9", "5", "13", "beta".
				if (token.length() > 0 && isAsciiDigit(c) != isAsciiDigit(token.charAt(token.length() - 1))) {
					flush(token);
				}
				token.append(c);
			}
		}
		flush(token);
	}

	/**
	 * @return true if this version is strictly lower than the other one
	 */
	public boolean isLowerThan(VersionTokenizer other) {
		return compare(this, other) < 0;
	}

	private void flush(StringBuilder token) {
		if (token.length() > 0) {
			tokens.add(token.toString());
			token.setLength(0);
		}
	}

	private static int compare(VersionTokenizer first, VersionTokenizer second) {
		int size = Math.max(first.tokens.size(), second.tokens.size());
		for (int i = 0; i < size; i++) {
			int result = compareTokens(first.token(i), second.token(i));
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}

	private String token(int index) {
		// The "0" padding makes "10.38" equal "10.38.0", and it compares "beta" of "10.38-beta"
		// against a number.
		return index < tokens.size() ? tokens.get(index) : ZERO;
	}

	private static int compareTokens(String first, String second) {
		boolean firstNumeric = isNumeric(first);
		boolean secondNumeric = isNumeric(second);
		if (firstNumeric && secondNumeric) {
			// BigInteger takes digit runs of any length, and leading zeros do not count ("010"
			// equals "10").
			return new BigInteger(first).compareTo(new BigInteger(second));
		}
		if (firstNumeric != secondNumeric) {
			return firstNumeric ? 1 : -1;
		}
		// Locale.ROOT keeps the lower-casing independent of the server locale.
		return first.toLowerCase(Locale.ROOT).compareTo(second.toLowerCase(Locale.ROOT));
	}

	private static boolean isNumeric(String token) {
		for (int i = 0; i < token.length(); i++) {
			if (!isAsciiDigit(token.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean isAsciiDigit(char c) {
		return c >= '0' && c <= '9';
	}
}
