/*
 * Checks the ordering of version strings. Numeric tokens compare as numbers, missing tokens count
 * as zero, word tokens rank below numbers and compare without case, and the separator characters
 * make no difference.
 */
package com.ibm.license.mgmt.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTokenizerTest {

	private static boolean lower(String a, String b) {
		return new VersionTokenizer(a).isLowerThan(new VersionTokenizer(b));
	}

	@Test
	void numericTokensCompareAsNumbers() {
		assertTrue(lower("9.5.13", "10.38"));
		assertTrue(lower("10.0.7.52", "10.38"));
		assertTrue(lower("10.9", "10.38"));
		// 100 is greater than 38 as a number, though "100" sorts lower as text.
		assertFalse(lower("10.100", "10.38")); // not a text comparison
		assertFalse(lower("11", "10.38"));
		// 038 equals 38, and the missing third token counts as 0, which is below 1.
		assertTrue(lower("10.38", "10.038.1"));
	}

	@Test
	void missingTokensCountAsZeroAndEqualVersionsAreNotLower() {
		assertFalse(lower("10.38", "10.38"));
		assertFalse(lower("10.38.0", "10.38"));
		assertFalse(lower("10.38", "10.38.0"));
		assertTrue(lower("10.38", "10.38.0.1"));
		assertTrue(lower("", "0.1"));
		// Only shows that null is not lower than "0".
		assertFalse(lower(null, "0"));
	}

	@Test
	void wordsRankBelowNumbersAndSeparatorsDoNotMatter() {
		// The word token ranks below the missing token that counts as zero.
		assertTrue(lower("10.38-beta", "10.38"));
		assertTrue(lower("10.38 alpha", "10.38.beta"));
		// BETA and beta compare equal, so case is ignored.
		assertFalse(lower("10.38-BETA", "10.38.beta"));
		assertFalse(lower("10_38", "10.38"));
		assertTrue(lower("10.38a", "10.38.1"));
	}
}
