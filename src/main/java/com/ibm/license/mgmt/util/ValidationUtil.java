package com.ibm.license.mgmt.util;

import com.ibm.license.mgmt.pdf.Copyright;

/**
 * Checks of free text entered by users.
 */
public final class ValidationUtil {

	static final String COPYRIGHT = Copyright.COPYRIGHT;

	/** Markup characters, refused so that stored comments cannot carry HTML/script into the UI. */
	private static final String NOT_ALLOWED_CHARACTERS = "<>"; //$NON-NLS-1$

	private ValidationUtil() {
	}

	/**
	 * @return true if the text contains a markup character (&lt; or &gt;) or a control character other than tab, line
	 *         feed and carriage return
	 */
	public static boolean containsNotAllowedCharacters(String text) {
		// A null text throws NullPointerException.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// ISO controls are U+0000-U+001F and U+007F-U+009F. Tab, line feed and carriage return
			// are let through for multi-line text.
			if (NOT_ALLOWED_CHARACTERS.indexOf(c) >= 0 || (Character.isISOControl(c) && c != '\t' && c != '\n' && c != '\r')) {
				return true;
			}
		}
		return false;
	}
}
