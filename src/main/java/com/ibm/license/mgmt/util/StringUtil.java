package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers.
 */
public final class StringUtil {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})"); //$NON-NLS-1$

	private static final Pattern WHITESPACES = Pattern.compile("\\s+"); //$NON-NLS-1$

	private StringUtil() {
	}

	/**
	 * @return true if the text has any non-whitespace content
	 */
	public static boolean isNotBlank(String text) {
		return !TextTools.isEmpty(text);
	}

	/**
	 * @return the first maxLength characters of the text (the text itself if shorter; null for null)
	 */
	public static String subsrt(String text, int maxLength) {
		// Length counts UTF-16 chars. A negative maxLength with non-null text makes substring
		// throw.
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, maxLength);
	}

	/**
	 * @return the text trimmed, with each run of whitespace replaced by one space (null for null)
	 */
	public static String trimAndRemoveDuplicatedSpaces(String text) {
		if (text == null) {
			return null;
		}
		// Trimming first keeps leading and trailing runs from turning into a single space.
		return WHITESPACES.matcher(text.trim()).replaceAll(" "); //$NON-NLS-1$
	}

	/**
	 * Turns escaped unicode sequences left in a value (e.g. "\u003e=" as sent by a JSON writer that escapes markup
	 * characters) into the characters they stand for (">="). Other text is kept as it is.
	 * 
	 * @return the unescaped text (null for null)
	 */
	public static String escapePotentialUnicodeCharacters(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = UNICODE_ESCAPE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			// quoteReplacement keeps a decoded '$' or backslash from being read as a group
			// reference. Four hex digits are at most 0xFFFF, so the value fits a char.
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Levenshtein (edit) distance: the least number of single character insertions, deletions and substitutions
	 * turning one text into the other. Case sensitive; null counts as the empty text.
	 */
	public static int levenshteinDistance(String first, String second) {
		String a = first == null ? "" : first; //$NON-NLS-1$
		String b = second == null ? "" : second; //$NON-NLS-1$
		// Only two rows of the distance table are kept, so memory grows with the second text only.
		int[] previous = new int[b.length() + 1];
		int[] current = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) {
			previous[j] = j;
		}
		for (int i = 1; i <= a.length(); i++) {
			current[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
				// This takes the cheapest of substitution, deletion and insertion; "kitten" and
				// "sitting" end up 3 apart.
				current[j] = Math.min(substitution, Math.min(previous[j] + 1, current[j - 1] + 1));
			}
			// After the swap, previous holds the last row computed, which is row 0 when the first
			// text is empty.
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		return previous[b.length()];
	}
}
